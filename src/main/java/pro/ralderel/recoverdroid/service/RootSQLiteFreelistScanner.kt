/*
 * Reads a SQLite file's 100-byte header through root access and walks the chain of freelist trunk
 * pages to collect free page numbers. It then sorts those pages into contiguous runs of at most 64
 * pages. Each run's byte range goes to the stream carver, and the hits are gathered into one list.
 * Bad headers, unreadable pages and carver failures produce fewer or no results instead of
 * throwing.
 */
package pro.ralderel.recoverdroid.service

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import pro.ralderel.recoverdroid.model.RecoveredFile

class RootSQLiteFreelistScanner(
    private val rootService: RootService,
    private val carver: RootStreamCarver = RootStreamCarver(rootService),
) {
    /**
     * maxPages caps the collected pages, trunk pages included.
     */
    suspend fun scan(path: String, fileSize: Long, maxPages: Int = 2048): List<RecoveredFile> {
        if (fileSize < 100) return emptyList()

        val header = rootService.readRootRange(path, 0L, 100)
        if (header.size < 100 || !header.copyOfRange(0, 16).contentEquals(SQLITE_MAGIC)) {
            return emptyList()
        }

        val rawPageSize = u16be(header, 16)
        // The two-byte field cannot hold 65536, so the value 1 stands for it.
        val pageSize = if (rawPageSize == 1) 65536 else rawPageSize
        if (pageSize !in VALID_PAGE_SIZES) return emptyList()

        val firstTrunkPage = u32be(header, 32)
        val declaredFreePages = u32be(header, 36)
        if (firstTrunkPage <= 0 || declaredFreePages <= 0) return emptyList()

        val freePages = linkedSetOf<Long>()
        val seenTrunks = HashSet<Long>()
        // Ceiling division: a 4097-byte file with 4096-byte pages counts 2 pages.
        val maxPageNumber = (fileSize + pageSize - 1) / pageSize

        var trunk = firstTrunkPage
        while (trunk > 0 && freePages.size < maxPages) {
            currentCoroutineContext().ensureActive()
            // seenTrunks stops the walk on a cyclic chain, and a trunk number past the file's end
            // also ends it.
            if (trunk > maxPageNumber || !seenTrunks.add(trunk)) break

            // Page numbers start at 1, so page 3 at 4096 bytes per page begins at offset 8192.
            val trunkOffset = (trunk - 1) * pageSize
            val page = try {
                rootService.readRootRange(path, trunkOffset, pageSize)
            } catch (_: Exception) {
                break
            }
            if (page.size < 8) break

            // Trunk page layout: next trunk page, leaf count, then the leaf page numbers.
            val nextTrunk = u32be(page, 0)
            val leafCount = u32be(page, 4)
            val maxLeafEntries = ((page.size - 8) / 4).coerceAtLeast(0)
            // Limits the declared count to the entries the bytes actually read can hold; a
            // 4096-byte page holds (4096 - 8) / 4 = 1022.
            val safeLeafCount = minOf(leafCount, maxLeafEntries.toLong()).toInt()

            // The trunk page is itself free space, so it is carved along with its leaves.
            freePages += trunk
            for (index in 0 until safeLeafCount) {
                val freePage = u32be(page, 8 + index * 4)
                if (freePage in 1..maxPageNumber) {
                    freePages += freePage
                    if (freePages.size >= maxPages) break
                }
            }
            trunk = nextTrunk
        }

        if (freePages.isEmpty()) return emptyList()

        val pageList = freePages.toList().sorted()
        val runs = buildList {
            var startPage = pageList.first()
            var previousPage = startPage
            for (page in pageList.drop(1)) {
                val contiguous = page == previousPage + 1
                val runLength = previousPage - startPage + 1
                // A run is closed when there is a gap or when it reaches MAX_PAGES_PER_RUN. For
                // example, pages 5, 6, 7 and 9 give the runs 5..7 and 9..9.
                if (contiguous && runLength < MAX_PAGES_PER_RUN) {
                    previousPage = page
                } else {
                    add(LongRange(startPage, previousPage))
                    startPage = page
                    previousPage = page
                }
            }
            add(LongRange(startPage, previousPage))
        }

        val results = mutableListOf<RecoveredFile>()
        for (run in runs) {
            currentCoroutineContext().ensureActive()
            if (results.size >= MAX_RESULTS_PER_DB) break

            val offset = (run.first - 1) * pageSize
            // Clips the last run to the file end, because fileSize need not be a multiple of
            // pageSize.
            val length = ((run.last - run.first + 1) * pageSize).coerceAtMost(fileSize - offset)
            if (length <= 0) continue

            results += try {
                carver.scanRange(
                    path = path,
                    rangeStart = offset,
                    rangeLength = length,
                    maxHits = MAX_HITS_PER_RUN,
                    evidence = "ROOT · páginas libres/no asignadas de SQLite (freelist)",
                )
            } catch (_: Exception) {
                // A failing run adds nothing, and the remaining runs are still carved.
                emptyList()
            }
        }
        // A single run can add up to 40 hits after the check passed, so the list is cut again
        // here.
        return results.take(MAX_RESULTS_PER_DB)
    }

    private fun u16be(bytes: ByteArray, offset: Int): Int {
        // Out-of-range reads give 0, which the header checks reject.
        if (offset < 0 || offset + 2 > bytes.size) return 0
        return ((bytes[offset].toInt() and 0xFF) shl 8) or
            (bytes[offset + 1].toInt() and 0xFF)
    }

    private fun u32be(bytes: ByteArray, offset: Int): Long {
        // A 0 returned here ends the trunk walk or fails the leaf range check.
        if (offset < 0 || offset + 4 > bytes.size) return 0L
        return ((bytes[offset].toLong() and 0xFF) shl 24) or
            ((bytes[offset + 1].toLong() and 0xFF) shl 16) or
            ((bytes[offset + 2].toLong() and 0xFF) shl 8) or
            (bytes[offset + 3].toLong() and 0xFF)
    }

    companion object {
        private val SQLITE_MAGIC = "SQLite format 3\u0000".toByteArray(Charsets.US_ASCII)
        private val VALID_PAGE_SIZES = setOf(512, 1024, 2048, 4096, 8192, 16_384, 32_768, 65_536)
        private const val MAX_RESULTS_PER_DB = 500
        private const val MAX_HITS_PER_RUN = 40
        private const val MAX_PAGES_PER_RUN = 64L
    }
}
