/*
 * Finds JPEG, PNG, WebP and PDF start signatures in a file or in a byte range of it, and turns
 * each one into a carved candidate with an offset and a length. The three public entry points
 * differ only in their checks and hit limits, and each one calls carve. carve first streams the
 * range in 1 MiB chunks to collect deduplicated hits. It then hands each kept hit to
 * estimateLength, which reopens the file to find where that hit ends. Both passes check for
 * coroutine cancellation on every chunk or hit.
 */
package pro.ralderel.recoverdroid.service

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import pro.ralderel.recoverdroid.model.RecoveredFile
import pro.ralderel.recoverdroid.model.RecoveryKind

class SignatureCarver {
    suspend fun scanFile(path: String): List<RecoveredFile> {
        val file = File(path)
        // A whole-file scan runs only when FileClassifier accepts a container of this path and
        // size, and it keeps up to 100 hits with no evidence text.
        if (!file.exists() || !file.isFile || !FileClassifier.shouldCarveContainer(path, file.length())) return emptyList()
        return carve(path, 0L, file.length(), 100, "")
    }

    /** Carves the signatures that start inside [startOffset, startOffset + lengthBytes). */
    suspend fun scanRange(path: String, startOffset: Long, lengthBytes: Long, maxHits: Int, evidence: String): List<RecoveredFile> {
        if (!File(path).isFile || startOffset < 0 || lengthBytes <= 0) return emptyList()
        return carve(path, startOffset, lengthBytes, maxHits, evidence)
    }

    /** Carves a whole container already confirmed by its caller, whatever its name. */
    suspend fun scanDeletedResidueFile(path: String): List<RecoveredFile> {
        val file = File(path)
        // Unlike scanFile, this makes no FileClassifier check; it only requires a regular file.
        if (!file.isFile) return emptyList()
        return carve(path, 0L, file.length(), 100, "")
    }

    private suspend fun carve(path: String, startOffset: Long, lengthBytes: Long, maxHits: Int, evidence: String): List<RecoveredFile> {
        val file = File(path)
        // This is the exclusive end of the signature search only, because estimateLength may
        // measure a hit past it, up to the file's end.
        val end = startOffset + lengthBytes
        val hits = mutableListOf<Hit>()
        RandomAccessFile(file, "r").use { raf ->
            raf.seek(startOffset)
            // Extra room keeps the tail of the previous chunk so signatures spanning chunk borders are found.
            val buffer = ByteArray(BUFFER_SIZE + 16)
            // Counts the tail bytes of the previous chunk that were copied to the front of the
            // buffer; it is zero for the first chunk.
            var overlap = 0
            var processed = startOffset
            while (true) {
                coroutineContext.ensureActive()
                // Reads no more than the bytes left before end, placed after the carried-over
                // tail, so the read stays inside both the range and the buffer.
                val read = raf.read(buffer, overlap, minOf(BUFFER_SIZE.toLong(), end - processed).toInt())
                if (read <= 0) break
                val size = overlap + read
                // Stopping 11 bytes before the end of the filled bytes keeps the WebP check at i +
                // 8 and the 8-byte PNG match inside the filled part.
                for (i in 0..size - 12) {
                    if (buffer[i] == 0xFF.toByte() && buffer[i + 1] == 0xD8.toByte() && buffer[i + 2] == 0xFF.toByte()) {
                        // A buffer index maps back to a file offset through processed - overlap.
                        // For example, with startOffset 0, the second chunk has processed 1048576
                        // and overlap 16, so index 20 is file offset 1048580.
                        addUnique(hits, processed - overlap + i, "jpg")
                    } else if (matches(buffer, i, PNG_SIGNATURE)) {
                        addUnique(hits, processed - overlap + i, "png")
                    } else if (matchesAscii(buffer, i, "RIFF") && matchesAscii(buffer, i + 8, "WEBP")) {
                        addUnique(hits, processed - overlap + i, "webp")
                    } else if (matchesAscii(buffer, i, "%PDF-")) {
                        addUnique(hits, processed - overlap + i, "pdf")
                    }
                }
                // Keeping the last 16 bytes lets a signature cut by the chunk border be seen whole
                // on the next pass. A few starts near the tail are scanned twice as a result, and
                // addUnique drops the repeat.
                overlap = minOf(16, size)
                System.arraycopy(buffer, size - overlap, buffer, 0, overlap)
                processed += read
            }
        }

        // Only the first maxHits hits (100 for a whole file) in file order are measured. Hits with no end marker in range are
        // dropped.
        return hits.take(maxHits).mapNotNull { hit ->
            coroutineContext.ensureActive()
            // The hit's type selects which end marker or header field sets its length. A result of
            // -1 means none was found.
            val length = estimateLength(file, hit.offset, hit.type)
            if (length <= 0) return@mapNotNull null
            RecoveredFile(
                sourcePath = path,
                displayName = "carved_${hit.offset.toString(16).uppercase()}.${hit.type}",
                category = if (hit.type == "pdf") "Documento" else "Foto",
                extension = ".${hit.type}",
                sizeBytes = length,
                kind = RecoveryKind.CARVED_CANDIDATE,
                embeddedOffset = hit.offset,
                embeddedLength = length,
                originEvidence = evidence,
            )
        }
    }

    private suspend fun estimateLength(file: File, start: Long, type: String): Long = RandomAccessFile(file, "r").use { raf ->
        if (start < 0 || start >= raf.length()) return@use -1L
        raf.seek(start)
        if (type == "webp") {
            val header = ByteArray(12)
            if (raf.read(header) != 12 || !matchesAscii(header, 0, "RIFF") || !matchesAscii(header, 8, "WEBP")) return@use -1L
            // The RIFF size field is read as an unsigned little-endian value and excludes the
            // 8-byte RIFF header, so a field of 1000 gives a length of 1008.
            val size = (ByteBuffer.wrap(header, 4, 4).order(ByteOrder.LITTLE_ENDIAN).int.toLong() and 0xffffffffL) + 8
            return@use if (size <= 12 || start + size > raf.length()) -1L else size
        }
        // The search stops at the type's cap or at the file's end, whichever comes first. For
        // example, a JPEG starting at 9 MiB in a 10 MiB file is searched over at most 1 MiB.
        val maxLength = when (type) {
            "jpg" -> MAX_JPEG
            "png" -> MAX_PNG
            "pdf" -> MAX_PDF
            else -> BUFFER_SIZE.toLong() * 64
        }.coerceAtMost(raf.length() - start)
        val buffer = ByteArray(64 * 1024)
        var scanned = 0L
        // Because the last 8 bytes read carry over between reads, an FF D9, an IEND and its CRC,
        // or a "%%EOF" split across two reads is still found.
        var lastEight = 0L
        while (scanned < maxLength) {
            coroutineContext.ensureActive()
            val toRead = minOf(buffer.size.toLong(), maxLength - scanned).toInt()
            val read = raf.read(buffer, 0, toRead)
            if (read <= 0) break
            for (i in 0 until read) {
                val byte = buffer[i]
                // This is the length from start through the current byte, so a returned length
                // includes its end marker.
                val end = scanned + i + 1L
                // Each byte shifts in while the oldest drops out, so the value holds up to the
                // eight most recent bytes.
                lastEight = (lastEight shl 8) or (byte.toLong() and 0xFF)
                // JPEG ends with the EOI marker FF D9.
                if (type == "jpg" && (lastEight and 0xFFFF) == 0xFFD9L) return@use end
                // PNG ends with the IEND chunk type ("IEND" is 49 45 4E 44) followed by its CRC
                // AE 42 60 82.
                if (type == "png" && lastEight == 0x49454E44AE426082L) return@use end
                // PDF ends with "%%EOF" (25 25 45 4F 46); the length returned runs through the first
                // one.
                if (type == "pdf" && (lastEight and 0xFFFFFFFFFFL) == 0x2525454F46L) return@use end
            }
            scanned += read
        }
        -1L
    }

    /**
     * A negative offset is ignored. Any start of the same type within 32 bytes of a listed hit is
     * also dropped.
     */
    private fun addUnique(hits: MutableList<Hit>, offset: Long, type: String) {
        if (offset < 0) return
        if (hits.none { it.type == type && kotlin.math.abs(it.offset - offset) < 32 }) hits.add(Hit(offset, type))
    }

    private fun matches(buffer: ByteArray, offset: Int, signature: ByteArray): Boolean {
        // Returns false instead of reading past the array when the signature would run off its
        // end.
        if (offset < 0 || offset + signature.size > buffer.size) return false
        return signature.indices.all { buffer[offset + it] == signature[it] }
    }

    private fun matchesAscii(buffer: ByteArray, offset: Int, text: String): Boolean {
        if (offset < 0 || offset + text.length > buffer.size) return false
        return text.indices.all { buffer[offset + it] == text[it].code.toByte() }
    }

    /**
     * offset is absolute in the file, and type is both the file extension and the key for the end
     * search.
     */
    private data class Hit(val offset: Long, val type: String)

    companion object {
        /**
         * This is the chunk size for the signature pass, while estimateLength reads in 64 KiB
         * blocks.
         */
        private const val BUFFER_SIZE = 1024 * 1024
        /**
         * Per-type caps on how far past a start the end marker is searched.
         */
        private const val MAX_JPEG = 80L * 1024 * 1024
        private const val MAX_PNG = 100L * 1024 * 1024
        private const val MAX_PDF = 200L * 1024 * 1024
        private val PNG_SIGNATURE = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)
    }
}
