package pro.ralderel.recoverdroid.service

import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.min
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import pro.ralderel.recoverdroid.model.RecoveredFile
import pro.ralderel.recoverdroid.model.RecoveryKind

/**
 * Finds JPEG, PNG, PDF and WebP files by their signatures inside a byte range read through a root
 * process.
 */
class RootStreamCarver(private val rootService: RootService) {
    private data class Active(val start: Long)

    suspend fun scanFile(
        path: String,
        fileSize: Long,
        maxHits: Int = 250,
        evidence: String = "residuo privado accesible mediante ROOT"
    ): List<RecoveredFile> = scanRange(path, 0L, fileSize, maxHits, evidence)

    suspend fun scanRange(
        path: String,
        rangeStart: Long,
        rangeLength: Long,
        maxHits: Int = 250,
        evidence: String = "residuo privado accesible mediante ROOT"
    ): List<RecoveredFile> {
        /**
         * A negative start, an empty range or a non-positive hit limit returns no results and
         * starts no process.
         */
        if (rangeStart < 0L || rangeLength <= 0L || maxHits <= 0) return emptyList()
        val range = rootService.openRootRangeReadProcess(path, rangeStart, rangeLength)
        val process = range.process
        try {
            val input = process.inputStream
            // The process may start reading before rangeStart, so this prefix is skipped to make
            // the stream begin at rangeStart.
            discard(input, range.discardPrefix)
            val results = mutableListOf<RecoveredFile>()
            val buffer = ByteArray(BUFFER_SIZE)
            var tail = ByteArray(0)
            var consumed = 0L
            var lastScannedAbs = rangeStart
            var jpeg: Active? = null
            var png: Active? = null
            var pdf: Active? = null
            while (consumed < rangeLength && results.size < maxHits) {
                currentCoroutineContext().ensureActive()
                val read = input.read(buffer, 0, min(buffer.size.toLong(), rangeLength - consumed).toInt())
                if (read <= 0) break
                val window = ByteArray(tail.size + read)
                if (tail.isNotEmpty()) System.arraycopy(tail, 0, window, 0, tail.size)
                System.arraycopy(buffer, 0, window, tail.size, read)
                // This is the absolute offset of window[0]. The carried tail sits before the new
                // bytes, so it is subtracted.
                val baseAbs = rangeStart + consumed - tail.size
                for (i in 0 until window.size) {
                    if (results.size >= maxHits) break
                    val abs = baseAbs + i
                    // Only bytes before the carried tail are skipped. The tail is scanned again so
                    // that a signature split across reads still matches. Any repeated hit is
                    // removed by dedupe.
                    if (abs < lastScannedAbs) continue
                    // Each format tracks at most one open start. Later start markers are ignored
                    // until an end marker closes the candidate or it grows past its maximum.
                    if (jpeg == null && matches(window, i, JPEG_START)) jpeg = Active(abs)
                    if (png == null && matches(window, i, PNG_START)) png = Active(abs)
                    if (pdf == null && matchesAscii(window, i, "%PDF-")) pdf = Active(abs)

                    jpeg?.let { active ->
                        if (matches(window, i, JPEG_END)) {
                            val length = abs + JPEG_END.size - active.start
                            // A candidate is kept only when its size is within limits and it lies
                            // fully inside the requested range.
                            if (length in MIN_JPEG..MAX_JPEG && active.start >= rangeStart && active.start + length <= rangeStart + rangeLength) {
                                results += candidate(path, active.start, length, "jpg", evidence)
                            }
                            jpeg = null
                        }
                    }
                    png?.let { active ->
                        if (matches(window, i, PNG_END)) {
                            val length = abs + PNG_END.size - active.start
                            if (length in MIN_PNG..MAX_PNG && active.start >= rangeStart && active.start + length <= rangeStart + rangeLength) {
                                results += candidate(path, active.start, length, "png", evidence)
                            }
                            png = null
                        }
                    }
                    pdf?.let { active ->
                        if (matchesAscii(window, i, "%%EOF")) {
                            // The 5 is the length of "%%EOF". The first one after the start closes
                            // the PDF, so any data after it is cut off.
                            val length = abs + 5L - active.start
                            if (length in MIN_PDF..MAX_PDF && active.start >= rangeStart && active.start + length <= rangeStart + rangeLength) {
                                results += candidate(path, active.start, length, "pdf", evidence)
                            }
                            pdf = null
                        }
                    }
                    // A header that lay whole inside the carried tail was already taken in the last
                    // window, so only one that runs past the tail is taken again.
                    if (i + 12 <= window.size && i + 12 > tail.size && matchesAscii(window, i, "RIFF") && matchesAscii(window, i + 8, "WEBP")) {
                        // The RIFF size is unsigned little-endian, and the mask stops values of 2
                        // GiB or more from turning negative.
                        val declared = ByteBuffer.wrap(window, i + 4, 4).order(ByteOrder.LITTLE_ENDIAN).int.toLong() and 0xffffffffL
                        // The declared size leaves out the 8-byte "RIFF"+size header. For example,
                        // a declared 1000 gives a file of 1008 bytes.
                        val total = declared + 8L
                        if (total in MIN_WEBP..MAX_WEBP && abs + total <= rangeStart + rangeLength) {
                            results += candidate(path, abs, total, "webp", evidence)
                        }
                    }
                    // This drops a start whose end marker never appeared within the format's
                    // maximum size, so later starts can be tracked.
                    if (jpeg != null && abs - jpeg.start > MAX_JPEG) jpeg = null
                    if (png != null && abs - png.start > MAX_PNG) png = null
                    if (pdf != null && abs - pdf.start > MAX_PDF) pdf = null
                }
                consumed += read
                // Los últimos bytes se conservan para detectar firmas partidas entre bloques.
                val keepSize = min(TAIL_SIZE, window.size)
                // The window is rebuilt every pass, so the tail stays at most TAIL_SIZE bytes and
                // does not build up.
                tail = window.copyOfRange(window.size - keepSize, window.size)
                lastScannedAbs = rangeStart + consumed - keepSize
            }
            // Dedupe runs before the cut, so duplicate hits do not use up any of the maxHits
            // slots.
            return dedupe(results).take(maxHits)
        } finally {
            // The process is destroyed on every exit, including cancellation and read errors.
            process.destroy()
        }
    }

    private fun candidate(path: String, offset: Long, length: Long, type: String, evidence: String) = RecoveredFile(
        sourcePath = path,
        displayName = "root_deleted_${offset.toString(16).uppercase()}.$type",
        category = if (type == "pdf") "Documento" else "Foto",
        extension = ".$type",
        sizeBytes = length,
        kind = RecoveryKind.ROOT_PRIVATE,
        embeddedOffset = offset,
        embeddedLength = length,
        isRootSource = true,
        originEvidence = evidence
    )

    private fun dedupe(items: List<RecoveredFile>): List<RecoveredFile> {
        val seen = HashSet<String>()
        return items.filter { seen.add("${it.sourcePath}|${it.embeddedOffset}|${it.embeddedLength}|${it.extension}") }
    }

    private suspend fun discard(input: InputStream, bytes: Long) {
        val buffer = ByteArray(32768)
        var remaining = bytes
        while (remaining > 0) {
            currentCoroutineContext().ensureActive()
            val read = input.read(buffer, 0, min(buffer.size.toLong(), remaining).toInt())
            // The stream ended before the prefix was skipped, so the range cannot be aligned to
            // rangeStart.
            if (read <= 0) throw IOException("No se pudo posicionar el rango ROOT.")
            remaining -= read
        }
    }
    private fun matches(buffer: ByteArray, offset: Int, needle: ByteArray): Boolean {
        // A needle that would run past the buffer end does not match, so partial signatures wait
        // for the next window.
        if (offset < 0 || offset + needle.size > buffer.size) return false
        return needle.indices.all { buffer[offset + it] == needle[it] }
    }
    private fun matchesAscii(buffer: ByteArray, offset: Int, text: String): Boolean {
        if (offset < 0 || offset + text.length > buffer.size) return false
        return text.indices.all { buffer[offset + it] == text[it].code.toByte() }
    }

    companion object {
        private const val BUFFER_SIZE = 512 * 1024
        private const val TAIL_SIZE = 32
        private const val MIN_JPEG = 512L
        private const val MAX_JPEG = 80L * 1024L * 1024L
        private const val MIN_PNG = 64L
        private const val MAX_PNG = 100L * 1024L * 1024L
        private const val MIN_WEBP = 20L
        private const val MAX_WEBP = 100L * 1024L * 1024L
        private const val MIN_PDF = 64L
        private const val MAX_PDF = 200L * 1024L * 1024L
        private val JPEG_START = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte())
        private val JPEG_END = byteArrayOf(0xFF.toByte(), 0xD9.toByte())
        private val PNG_START = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)
        private val PNG_END = byteArrayOf(0x49, 0x45, 0x4E, 0x44, 0xAE.toByte(), 0x42, 0x60, 0x82.toByte())
    }
}
