package pro.ralderel.recoverdroid.service

import android.content.Context
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import kotlin.math.min

/**
 * Acceso ROOT: todo pasa por `su -c` con las herramientas del dispositivo (find, stat, dd); la app
 * nunca abre por sí misma las carpetas privadas.
 */
class RootService(private val context: Context) {
    data class RootContainer(val path: String, val size: Long)

    /** A dd run whose output starts discardPrefix bytes before the requested range. */
    class RootRangeRead(val process: Process, val discardPrefix: Long)

    fun isRootAvailable(): Boolean = try {
        val process = su("id")
        process.inputStream.readBytes()
        process.waitFor() == 0
    } catch (_: Exception) {
        false
    }

    /** Every file below the private data of all apps (the parent of this app's data directory). */
    fun listPrivateResidueContainers(): List<RootContainer> {
        val privateRoot = context.dataDir.parentFile ?: return emptyList()
        val process = su("find ${quote(privateRoot.absolutePath)} -type f -exec stat -c '%s %n' {} + 2>/dev/null")
        try {
            return process.inputStream.bufferedReader().readLines().mapNotNull { line ->
                val size = line.substringBefore(' ').toLongOrNull() ?: return@mapNotNull null
                RootContainer(line.substringAfter(' '), size)
            }
        } finally {
            process.destroy()
        }
    }

    fun openRootRangeReadProcess(path: String, rangeStart: Long, rangeLength: Long): RootRangeRead {
        val prefix = rangeStart % BLOCK
        val count = (prefix + rangeLength + BLOCK - 1) / BLOCK
        val process = su("dd if=${quote(path)} bs=$BLOCK skip=${rangeStart / BLOCK} count=$count 2>/dev/null")
        return RootRangeRead(process, prefix)
    }

    /** Up to length bytes from offset; fewer when the file ends first. */
    fun readRootRange(path: String, offset: Long, length: Int): ByteArray {
        val out = ByteArray(length)
        val read = withRange(path, offset, length.toLong()) { input -> readUpTo(input, out, length) }
        return if (read == length) out else out.copyOf(read)
    }

    /** SHA-256 as 64 lowercase hex digits, or null when the range cannot be read whole. */
    fun sha256RootRange(path: String, offset: Long, length: Long): String? = try {
        val digest = MessageDigest.getInstance("SHA-256")
        val total = withRange(path, offset, length) { input ->
            val buffer = ByteArray(HASH_BUFFER)
            var done = 0L
            while (done < length) {
                val read = readUpTo(input, buffer, min(buffer.size.toLong(), length - done).toInt())
                if (read <= 0) break
                digest.update(buffer, 0, read)
                done += read
            }
            done
        }
        if (total == length) digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) } else null
    } catch (_: Exception) {
        null
    }

    private fun <T> withRange(path: String, offset: Long, length: Long, block: (InputStream) -> T): T {
        val range = openRootRangeReadProcess(path, offset, length)
        try {
            val input = range.process.inputStream
            val prefix = range.discardPrefix.toInt()
            if (readUpTo(input, ByteArray(prefix), prefix) < prefix) throw IOException("No se pudo posicionar el rango ROOT.")
            return block(input)
        } finally {
            range.process.destroy()
        }
    }

    private fun readUpTo(input: InputStream, buffer: ByteArray, length: Int): Int {
        var done = 0
        while (done < length) {
            val read = input.read(buffer, done, length - done)
            if (read <= 0) break
            done += read
        }
        return done
    }

    private fun su(command: String): Process = ProcessBuilder("su", "-c", command).start()

    private fun quote(path: String) = "'" + path.replace("'", "'\\''") + "'"

    companion object {
        private const val BLOCK = 4096L
        private const val HASH_BUFFER = 128 * 1024
    }
}
