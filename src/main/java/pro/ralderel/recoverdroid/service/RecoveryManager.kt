package pro.ralderel.recoverdroid.service

import android.os.Environment
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.io.RandomAccessFile
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pro.ralderel.recoverdroid.model.RecoveredFile

/**
 * Escribe los archivos elegidos en la carpeta de recuperación: el archivo entero, o el rango de
 * bytes de un candidato tallado, leído mediante ROOT cuando su origen es privado.
 */
class RecoveryManager(private val rootService: RootService) {
    fun getRecoveryDirectory(): File = File(Environment.getExternalStorageDirectory(), "RecoverDroid")

    suspend fun recover(file: RecoveredFile): File = withContext(Dispatchers.IO) {
        val directory = getRecoveryDirectory()
        if (!directory.isDirectory && !directory.mkdirs()) throw IOException("No se pudo crear ${directory.absolutePath}")
        var target = File(directory, file.displayName)
        var copy = 1
        // An earlier recovery with the same name is kept: the new file gets a numbered name.
        while (target.exists()) target = File(directory, "${file.displayName.substringBeforeLast('.')} (${copy++})${file.extension}")
        try {
            target.outputStream().use { copyBytes(file, it) }
        } catch (e: IOException) {
            target.delete()
            throw e
        }
        target
    }

    /** Writes the bytes of the item to out: the whole file, or its embedded range. */
    fun copyBytes(file: RecoveredFile, out: OutputStream) {
        val ranged = file.embeddedOffset >= 0 && file.embeddedLength > 0
        when {
            file.isRootSource -> {
                var done = 0L
                while (done < file.embeddedLength) {
                    val chunk = min(CHUNK.toLong(), file.embeddedLength - done).toInt()
                    val bytes = rootService.readRootRange(file.sourcePath, file.embeddedOffset + done, chunk)
                    if (bytes.size < chunk) throw IOException("Rango ROOT incompleto: ${file.sourcePath}")
                    out.write(bytes)
                    done += chunk
                }
            }
            ranged -> RandomAccessFile(file.sourcePath, "r").use { raf ->
                val buffer = ByteArray(CHUNK)
                raf.seek(file.embeddedOffset)
                var done = 0L
                while (done < file.embeddedLength) {
                    val chunk = min(buffer.size.toLong(), file.embeddedLength - done).toInt()
                    raf.readFully(buffer, 0, chunk)
                    out.write(buffer, 0, chunk)
                    done += chunk
                }
            }
            else -> File(file.sourcePath).inputStream().use { it.copyTo(out) }
        }
    }

    companion object {
        private const val CHUNK = 1024 * 1024
    }
}
