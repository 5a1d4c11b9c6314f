/*
 * Walks the device's shared-storage volumes to find files that may hold traces of WhatsApp
 * sent-image paths. It then byte-scans each candidate for those path markers and carves photo
 * residue only from containers where a marker was confirmed. The single scan flow runs three
 * phases in order. First, a depth-first directory walk collects candidates by size, extension and
 * path keywords. Second, a budgeted evidence pass runs scanEvidence on each candidate. Third, a
 * carving pass sends SQLite databases to the freelist scanner and other residue containers to the
 * signature carver. Every phase checks for cancellation and emits Progress events.
 */
package pro.ralderel.recoverdroid.service

import android.content.Context
import android.os.Environment
import java.io.File
import java.io.RandomAccessFile
import java.util.ArrayDeque
import java.util.Locale
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import pro.ralderel.recoverdroid.model.OriginKind
import pro.ralderel.recoverdroid.model.RecoveredFile
import pro.ralderel.recoverdroid.model.ScanEvent

/**
 * Escaneo forense dirigido para fotos enviadas por WhatsApp.
 *
 * No trata cualquier .jpg cercano como válido: localiza contenedores SQLite/cache/
 * journal que contienen la ruta histórica WhatsApp Images/Sent y solo recupera
 * residuos de fotos dentro de esos contenedores.
 */
class WhatsAppSentForensicScanner(private val context: Context) {
    private val carver = SignatureCarver()
    /**
     * Shares the same carver instance, so both carving routes in the third phase use one
     * SignatureCarver.
     */
    private val sqliteFreelistScanner = SQLiteFreelistScanner(carver)

    /**
     * Cold flow: every collection reruns the whole walk, because all counters and sets are local
     * to this block.
     */
    fun scan(): Flow<ScanEvent> = flow {
        var filesScanned = 0L
        var bytesScanned = 0L
        var photosFound = 0
        val roots = getStorageRoots()
        // Canonical paths are shared across all roots, so a directory reachable from two volumes
        // or through a symlink is listed only once.
        val visited = HashSet<String>()
        val candidateContainers = ArrayList<File>()

        for (root in roots) {
            val queue = ArrayDeque<File>()
            queue.add(root)
            while (queue.isNotEmpty()) {
                currentCoroutineContext().ensureActive()
                // Taking from the tail makes the deque act as a stack, which gives a depth-first
                // walk.
                val dir = queue.removeLast()
                val key = dir.canonicalPath()
                if (!visited.add(key)) continue

                // A directory whose listing returns null or throws is skipped without stopping the
                // walk.
                val children = try { dir.listFiles() } catch (_: Exception) { null } ?: continue
                for (child in children) {
                    currentCoroutineContext().ensureActive()
                    if (child.isDirectory) {
                        val path = child.absolutePath
                        if (!shouldSkipDirectory(path)) queue.add(child)
                        continue
                    }
                    if (!child.isFile) continue

                    val path = child.absolutePath
                    // If the length cannot be read it counts as 0, which then fails the 32-byte
                    // minimum in shouldInspectForSentEvidence.
                    val size = runCatching { child.length() }.getOrDefault(0L)
                    filesScanned++
                    bytesScanned += size.coerceAtLeast(0L)

                    if (shouldInspectForSentEvidence(path, size)) {
                        candidateContainers += child
                    }

                    // Progress is emitted only on every 100th file, for example files 100 and 200.
                    if (filesScanned % 100L == 0L) {
                        emit(ScanEvent.Progress("Buscando contenedores con rastros de WhatsApp Sent", path, filesScanned, bytesScanned, photosFound))
                    }
                }
            }
        }

        val confirmedContainers = LinkedHashSet<File>()
        var evidenceBytes = 0L
        for (container in candidateContainers) {
            currentCoroutineContext().ensureActive()
            val size = runCatching { container.length() }.getOrDefault(0L)
            // Stops the evidence pass once the 3 GiB total has been spent, even if candidates
            // remain.
            if (evidenceBytes >= MAX_TOTAL_EVIDENCE_BYTES) break
            // Example: with 3000 MiB already spent, a 256 MiB file gets a budget of 72 MiB. An
            // empty file gets 0 and is skipped.
            val budget = minOf(size, MAX_EVIDENCE_FILE_BYTES, MAX_TOTAL_EVIDENCE_BYTES - evidenceBytes)
            if (budget <= 0L) continue
            // If the file cannot be read, the result is null and the container is not confirmed,
            // but its budget is still charged on the next line.
            val evidence = runCatching { scanEvidence(container, budget) }.getOrNull()
            evidenceBytes += budget
            if (evidence?.sentPathFound == true) confirmedContainers += container
            // Fires only when the running total lands within 1 MiB past a multiple of 64 MiB.
            // Exactly 64 MiB emits, while 65 MiB does not.
            if (evidenceBytes % (64L * 1024L * 1024L) < EVIDENCE_BUFFER_SIZE.toLong()) {
                emit(ScanEvent.Progress("Localizando referencias WhatsApp Images/Sent", container.absolutePath, filesScanned, evidenceBytes, photosFound))
            }
        }

        for (container in confirmedContainers) {
            currentCoroutineContext().ensureActive()
            val containerPath = container.absolutePath
            val containerSize = runCatching { container.length() }.getOrDefault(0L)
            // The SQLite check comes first, so a database is never sent to the plain residue
            // carver. Containers matching neither test yield nothing.
            val carved = when {
                FileClassifier.isSqliteDatabase(containerPath, containerSize) ->
                    runCatching { sqliteFreelistScanner.scan(containerPath) }.getOrDefault(emptyList())
                FileClassifier.shouldCarveDeletedResidueContainer(containerPath, containerSize) ->
                    runCatching { carver.scanDeletedResidueFile(containerPath) }.getOrDefault(emptyList())
                else -> emptyList()
            }
            for (item in carved) {
                currentCoroutineContext().ensureActive()
                // Only items carved as photos are counted and emitted; other categories are
                // dropped.
                if (item.category != "Foto") continue
                photosFound++
                emit(ScanEvent.Item(item.copy(
                    originKind = OriginKind.WHATSAPP_SENT_PROBABLE,
                    originEvidence = buildString {
                        append("residuo reconstruido; el contenedor conserva WhatsApp Images/Sent")
                        // The carver's own evidence text is kept after a separator, so the emitted
                        // text never starts with an empty suffix.
                        if (item.originEvidence.isNotBlank()) append(" · ").append(item.originEvidence)
                    }
                )))
            }
        }

        // The final progress reports a fraction of 1.0. Its byte count comes from the walk, not
        // from the evidence budget.
        emit(ScanEvent.Progress("Escaneo forense WhatsApp Sent terminado", "", filesScanned, bytesScanned, photosFound, 1.0))
        emit(ScanEvent.Finished(filesScanned, bytesScanned, photosFound))
    }

    private data class EvidenceResult(
        val sentPathFound: Boolean,
        val referencedWaNames: Set<String>
    )

    /**
     * Reads at most maxBytes in 1 MiB chunks. Each window is prefixed by the last 4096 bytes of
     * the previous one, and each window is checked as both single-byte and UTF-16LE text.
     */
    private suspend fun scanEvidence(file: File, maxBytes: Long): EvidenceResult {
        val names = LinkedHashSet<String>()
        var sentPathFound = false
        /**
         * Sized so that the carried tail plus one full chunk always fit.
         */
        val buffer = ByteArray(EVIDENCE_BUFFER_SIZE + EVIDENCE_CARRY)
        RandomAccessFile(file, "r").use { raf ->
            var absoluteOffset = 0L
            var carry = 0
            while (absoluteOffset < maxBytes) {
                currentCoroutineContext().ensureActive()
                // Example: with maxBytes of 2.5 MiB, the reads ask for 1 MiB, 1 MiB and then 0.5
                // MiB.
                val toRead = minOf(EVIDENCE_BUFFER_SIZE.toLong(), maxBytes - absoluteOffset).toInt()
                val read = raf.read(buffer, carry, toRead)
                // End of file before the budget is reached ends the loop normally.
                if (read <= 0) break
                val windowSize = carry + read

                // ISO-8859-1 maps every byte to exactly one char, so decoding never fails and any
                // ASCII path text shows up as it is.
                val latin = String(buffer, 0, windowSize, Charsets.ISO_8859_1)
                val latinLower = latin.lowercase(Locale.ROOT)
                // The markers are stored lowercase, so lowering the window makes the match
                // case-insensitive.
                if (SENT_MARKERS.any { latinLower.contains(it) }) sentPathFound = true
                WA_IMAGE_REGEX.findAll(latin).forEach { match ->
                    if (names.size < MAX_REFERENCED_NAMES_PER_FILE) names.add(match.value)
                }

                // This second decode catches paths stored as two-byte little-endian text. An odd
                // trailing byte is dropped so the length is even.
                if (windowSize >= 8) {
                    val wide = runCatching { String(buffer, 0, windowSize - windowSize % 2, Charsets.UTF_16LE) }.getOrDefault("")
                    val wideLower = wide.lowercase(Locale.ROOT)
                    if (SENT_MARKERS.any { wideLower.contains(it) }) sentPathFound = true
                    WA_IMAGE_REGEX.findAll(wide).forEach { match ->
                        if (names.size < MAX_REFERENCED_NAMES_PER_FILE) names.add(match.value)
                    }
                }

                // Keep the tail so markers split across chunk boundaries are still found
                carry = minOf(EVIDENCE_CARRY, windowSize)
                System.arraycopy(buffer, windowSize - carry, buffer, 0, carry)
                // Only the newly read bytes advance the offset, so the carried tail is not charged
                // against maxBytes twice.
                absoluteOffset += read
            }
        }
        return EvidenceResult(sentPathFound, names)
    }

    private fun shouldInspectForSentEvidence(path: String, size: Long): Boolean {
        // Accepts sizes from 32 bytes up to the same 256 MiB per-file cap used in the evidence
        // pass. Files classed as user files are never candidates.
        if (size < 32L || size > MAX_EVIDENCE_FILE_BYTES) return false
        if (FileClassifier.isUserFile(path)) return false
        val normalized = path.replace('\\', '/').lowercase(Locale.ROOT)
        val name = File(path).name.lowercase(Locale.ROOT)
        // A name with no dot yields an empty extension, which is in EVIDENCE_EXTENSIONS, so every
        // extensionless file qualifies.
        val extension = name.substringAfterLast('.', "")
        if (extension in EVIDENCE_EXTENSIONS) return true
        // The keyword checks run on the whole lowercased path, so any file under a folder named
        // like cache or media qualifies.
        return normalized.contains("whatsapp") ||
            normalized.contains("thumbnail") ||
            normalized.contains("thumb") ||
            normalized.contains("cache") ||
            normalized.contains("database") ||
            normalized.contains("media") ||
            name.startsWith("thumbdata") ||
            name.contains("journal") ||
            name.contains("index")
    }

    private fun getStorageRoots(): List<File> {
        // Keyed by absolute path, so the primary volume and an app-derived root that resolve to
        // the same path appear once.
        val roots = LinkedHashMap<String, File>()
        runCatching {
            @Suppress("DEPRECATION")
            val primary = Environment.getExternalStorageDirectory()
            if (primary != null && primary.exists()) roots[primary.absolutePath] = primary
        }
        runCatching {
            context.getExternalFilesDirs(null).forEach { appSpecific ->
                val absolute = appSpecific?.absolutePath ?: return@forEach
                // A volume root is derived by cutting the app-specific directory at /Android/. A
                // marker at position 0 would leave an empty root, so it is ignored.
                val marker = absolute.indexOf("/Android/", ignoreCase = true)
                if (marker > 0) {
                    val volumeRoot = File(absolute.substring(0, marker))
                    if (volumeRoot.exists()) roots[volumeRoot.absolutePath] = volumeRoot
                }
            }
        }
        return roots.values.toList()
    }

    private fun shouldSkipDirectory(path: String): Boolean {
        val normalized = path.replace('\\', '/').lowercase(Locale.ROOT)
        // Skips the Android/obb and Android/data subtrees on every volume.
        return normalized.contains("/android/obb/") ||
            normalized.endsWith("/android/obb") ||
            normalized.contains("/android/data/") ||
            normalized.endsWith("/android/data")
    }

    /**
     * Falls back to the absolute path when canonicalization throws, so the visited check still has
     * a key.
     */
    private fun File.canonicalPath(): String = runCatching { canonicalPath }.getOrElse { absolutePath }

    companion object {
        private const val EVIDENCE_BUFFER_SIZE = 1 shl 20
        /**
         * The overlap between windows; a marker split across a chunk boundary is found if it is
         * shorter than this.
         */
        private const val EVIDENCE_CARRY = 4096
        private const val MAX_EVIDENCE_FILE_BYTES = 256L * 1024L * 1024L
        private const val MAX_TOTAL_EVIDENCE_BYTES = 3L * 1024L * 1024L * 1024L
        private const val MAX_REFERENCED_NAMES_PER_FILE = 20_000

        private val SENT_MARKERS = listOf(
            "whatsapp images/sent",
            "whatsapp/media/whatsapp images/sent",
            "android/media/com.whatsapp/whatsapp/media/whatsapp images/sent",
            "whatsapp business/media/whatsapp images/sent"
        )

        private val EVIDENCE_EXTENSIONS = setOf(
            "db", "sqlite", "sqlite3", "wal", "shm", "journal", "log", "txt",
            "xml", "json", "cache", "tmp", "temp", "dat", "bin", "blob", "index", "bak", "thumb", ""
        )

        /**
         * Case-insensitive. The date digits and the separators are optional, so for example
         * IMG-WA123.png also matches.
         */
        private val WA_IMAGE_REGEX = Regex(
            pattern = "(?i)(?:IMG|IMG_[A-Z0-9]+)[-_]?(?:\\d{8})?[-_]?WA\\d{3,8}\\.(?:jpe?g|png|webp|heic|heif)"
        )
    }
}
