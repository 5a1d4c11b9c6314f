/*
 * Reads an SQLite database header, follows the chain of freelist trunk pages to gather trunk and
 * leaf page numbers, then passes each gathered page's byte range to the SignatureCarver. The
 * header pass and the trunk walk each open and close their own read-only RandomAccessFile. The
 * gathered page set keeps insertion order, so pages are carved in the order the chain reached
 * them. Output is bounded by maxPages, MAX_HITS_PER_PAGE and MAX_RESULTS_PER_DB.
 */
package pro.ralderel.recoverdroid.service

import java.io.File
import java.io.RandomAccessFile
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import pro.ralderel.recoverdroid.model.RecoveredFile

class SQLiteFreelistScanner(private val carver: SignatureCarver = SignatureCarver()) {
    suspend fun scan(path: String, maxPages: Int = 4096): List<RecoveredFile> {
        val file = File(path)
        if (!file.isFile || !FileClassifier.isSqliteDatabase(path, file.length())) return emptyList()

        val pageSize: Int
        val firstTrunkPage: Long
        val freePageCount: Long
        RandomAccessFile(file, "r").use { raf ->
            if (raf.length() < 100L) return emptyList()
            val header = ByteArray(100)
            raf.seek(0L)
            if (raf.read(header) != header.size) return emptyList()
            if (!header.copyOfRange(0, 16).contentEquals(SQLITE_MAGIC)) return emptyList()
            // Reads the big-endian two-byte page size at header offset 16.
            val rawPageSize = header.u16(16)
            // A stored page size of 1 stands for 65536
            pageSize = if (rawPageSize == 1) 65536 else rawPageSize
            if (pageSize !in VALID_PAGE_SIZES) return emptyList()
            // Offsets 32 and 36 hold the first trunk page number and the free page count, both
            // big-endian four-byte values.
            firstTrunkPage = header.u32(32)
            freePageCount = header.u32(36)
        }

        if (firstTrunkPage <= 0L || freePageCount <= 0L) return emptyList()

        val candidatePages = linkedSetOf<Long>()
        val visitedTrunks = mutableSetOf<Long>()
        var trunkPage = firstTrunkPage
        // Page numbers start at 1, and the extra one admits a trailing partial page; an 8192-byte
        // file with 4096-byte pages gives 3.
        val maxPageNumber = (file.length() / pageSize) + 1L

        // Each trunk page: next trunk (u32), leaf count (u32), then leaf page numbers (u32 each)
        RandomAccessFile(file, "r").use { raf ->
            while (trunkPage > 0L && candidatePages.size < maxPages) {
                coroutineContext.ensureActive()
                // The visited set stops the walk if the trunk chain loops back on itself.
                if (trunkPage > maxPageNumber || !visitedTrunks.add(trunkPage)) break
                // Page n starts at (n - 1) * pageSize, so trunk 3 with 4096-byte pages starts at
                // byte 8192.
                val offset = (trunkPage - 1L) * pageSize
                if (offset < 0L || offset + 8L > raf.length()) break
                val trunkHeader = ByteArray(8)
                raf.seek(offset)
                if (raf.read(trunkHeader) != trunkHeader.size) break
                val nextTrunk = trunkHeader.u32(0)
                val declaredLeafCount = trunkHeader.u32(4)
                // The declared leaf count is clamped so the read stays inside the page; a
                // 4096-byte page allows at most 1022 leaves.
                val maxLeavesInPage = ((pageSize - 8) / 4).coerceAtLeast(0)
                val leafCount = minOf(declaredLeafCount, maxLeavesInPage.toLong()).toInt()
                candidatePages.add(trunkPage)
                if (leafCount > 0) {
                    val leaves = ByteArray(leafCount * 4)
                    // The file position already sits just past the 8-byte trunk header, so this
                    // read picks up the leaf numbers directly.
                    if (raf.read(leaves) == leaves.size) {
                        for (index in 0 until leafCount) {
                            val leafPage = leaves.u32(index * 4)
                            if (leafPage in 1L..maxPageNumber) {
                                candidatePages.add(leafPage)
                                // This break leaves only the leaf loop; the while condition then
                                // ends the trunk walk.
                                if (candidatePages.size >= maxPages) break
                            }
                        }
                    }
                }
                trunkPage = nextTrunk
            }
        }
        if (candidatePages.isEmpty()) return emptyList()

        val results = mutableListOf<RecoveredFile>()
        for (pageNumber in candidatePages) {
            coroutineContext.ensureActive()
            // The limit is checked before each page, so one page can push the list past it, and
            // the take below trims the excess.
            if (results.size >= MAX_RESULTS_PER_DB) break
            val pageOffset = (pageNumber - 1L) * pageSize
            if (pageOffset < 0L || pageOffset >= file.length()) continue
            results += carver.scanRange(
                path = path,
                startOffset = pageOffset,
                lengthBytes = minOf(pageSize.toLong(), file.length() - pageOffset),
                maxHits = MAX_HITS_PER_PAGE,
                evidence = "página libre/no asignada de SQLite (freelist)"
            )
        }
        return results.take(MAX_RESULTS_PER_DB)
    }

    private fun ByteArray.u16(offset: Int): Int =
        ((this[offset].toInt() and 0xFF) shl 8) or (this[offset + 1].toInt() and 0xFF)

    /**
     * Returning Long keeps values above Int.MAX_VALUE positive.
     */
    private fun ByteArray.u32(offset: Int): Long =
        ((this[offset].toLong() and 0xFF) shl 24) or
            ((this[offset + 1].toLong() and 0xFF) shl 16) or
            ((this[offset + 2].toLong() and 0xFF) shl 8) or
            (this[offset + 3].toLong() and 0xFF)

    companion object {
        private const val MAX_RESULTS_PER_DB = 500
        private const val MAX_HITS_PER_PAGE = 8
        private val SQLITE_MAGIC = "SQLite format 3\u0000".toByteArray(Charsets.US_ASCII)
        private val VALID_PAGE_SIZES = setOf(512, 1024, 2048, 4096, 8192, 16384, 32768, 65536)
    }
}
