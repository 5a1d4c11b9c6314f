/*
 * Runs a root-only deep scan that picks private residue containers, carves candidate files out of
 * them and streams the results as a Flow of ScanEvent. scan lists containers through RootService,
 * filters them and orders them by path priority. It then sends SQLite databases to the freelist
 * scanner and every other container to the stream carver, and both share one carver instance. Each
 * extracted item is hashed over its embedded byte range through root and dropped if that hash was
 * already seen or equals a whole visible user file of the same length. The visible-file index and
 * the hash sets are built inside the flow builder, so each collection rebuilds them.
 */
package pro.ralderel.recoverdroid.service

import android.content.Context
import android.os.Environment
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.util.ArrayDeque
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import pro.ralderel.recoverdroid.model.RecoveredFile
import pro.ralderel.recoverdroid.model.ScanEvent

/**
 * Escaneo avanzado con Root de contenedores privados: WAL de SQLite, journals, cachés,
 * bases SQLite y miniaturas privadas.
 *
 * No promete recuperación garantizada. Los contenedores se procesan por prioridad según su
 * ruta, y se descartan los candidatos repetidos o idénticos a un archivo ya visible.
 */
class RootDeepScanner(
    private val context: Context,
    private val rootService: RootService
) {
    /**
     * One carver serves both direct carving of WAL, cache and journal containers and, through
     * sqliteScanner, the carving of SQLite free pages.
     */
    private val streamCarver = RootStreamCarver(rootService)
    private val sqliteScanner = RootSQLiteFreelistScanner(rootService, streamCarver)

    fun scan(): Flow<ScanEvent> = flow {
        var examinedCount = 0L
        var examinedBytes = 0L
        var emittedCount = 0
        // Built once before any container is read; every candidate is compared only against this
        // snapshot of visible files.
        val liveBySize = indexVisibleLiveFiles()
        val liveHashCache = HashMap<String, String?>()
        val seenCandidateHashes = HashSet<String>()
        emit(ScanEvent.Progress("ROOT · localizando residuos privados", "", 0, 0, 0))

        // Sorting comes before take, so the cap keeps the highest-priority containers, and within
        // one priority the smallest first.
        val containers = rootService.listPrivateResidueContainers()
            .filter { isEligibleContainer(it.path, it.size) }
            .sortedWith(
                compareByDescending<RootService.RootContainer> { priority(it.path) }
                    .thenBy { it.size }
            )
            .take(MAX_CONTAINERS)

        for (container in containers) {
            // Cancellation is checked per container, so a cancelled collector stops before the
            // next root read starts.
            currentCoroutineContext().ensureActive()
            examinedCount++
            examinedBytes += container.size
            val phase = if (isSqlite(container.path)) {
                "ROOT · SQLite privado: páginas libres"
            } else {
                "ROOT · reconstruyendo WAL/cache/journal privado"
            }
            // The fraction counts containers rather than bytes; for example, the 3rd of 12
            // containers reports 0.25.
            emit(ScanEvent.Progress(phase, container.path, examinedCount, examinedBytes, emittedCount, if (containers.isEmpty()) null else examinedCount.toDouble() / containers.size))
            // A container that throws contributes no items, and the scan continues with the next
            // container.
            val extracted = try {
                if (isSqlite(container.path)) {
                    sqliteScanner.scan(container.path, container.size)
                } else {
                    streamCarver.scanFile(container.path, container.size, MAX_RESULTS_PER_CONTAINER, evidenceFor(container.path))
                }
            } catch (e: Exception) {
                emptyList<RecoveredFile>()
            }
            for (item in extracted) {
                // emittedCount counts only accepted items, not everything the extractors returned.
                if (considerCandidate(item, seenCandidateHashes, liveBySize, liveHashCache)) {
                    emittedCount++
                    emit(ScanEvent.Item(item))
                }
            }
        }

        emit(ScanEvent.Progress("ROOT profundo terminado", "", examinedCount, examinedBytes, emittedCount, 1.0))
        emit(ScanEvent.Finished(examinedCount, examinedBytes, emittedCount))
    }

    /** Acepta solo candidatos con hash nuevo que no coincidan con ningún archivo visible del mismo tamaño. */
    private suspend fun considerCandidate(
        item: RecoveredFile,
        seenCandidateHashes: HashSet<String>,
        liveBySize: Map<Long, List<File>>,
        liveHashCache: HashMap<String, String?>
    ): Boolean {
        // Without a root source and a positive byte range there is nothing to hash, so the item is
        // rejected outright.
        if (!item.isRootSource || item.embeddedOffset < 0L || item.embeddedLength <= 0L) return false
        val candidateHash = rootService.sha256RootRange(item.sourcePath, item.embeddedOffset, item.embeddedLength) ?: return false
        // The hash is recorded before the live-file comparison, so a later identical candidate is
        // rejected even when this one matched a visible file.
        if (!seenCandidateHashes.add(candidateHash)) return false
        // A whole visible file can only be equal to the candidate if its length is exactly
        // embeddedLength, so no other files are hashed.
        val candidates = liveBySize[item.embeddedLength].orEmpty()
        for (file in candidates) {
            currentCoroutineContext().ensureActive()
            val key = canonical(file)
            // containsKey tells a cached null apart from a missing entry, so a file that failed to
            // hash once is not read again.
            val liveHash = if (liveHashCache.containsKey(key)) liveHashCache[key] else hashWholeFile(file).also { liveHashCache[key] = it }
            if (liveHash != null && liveHash == candidateHash) return false
        }
        return true
    }

    private fun isEligibleContainer(path: String, size: Long): Boolean {
        // The allowed size range is 256 bytes up to MAX_CONTAINER_SIZE, both bounds inclusive.
        if (size < 256L || size > MAX_CONTAINER_SIZE) return false
        // Ordinary user files are already visible to the non-root scan and are not treated as
        // containers.
        if (FileClassifier.isUserFile(path)) return false
        val normalized = path.replace('\\', '/').lowercase()
        val name = File(path).name.lowercase()
        val ext = File(path).extension.lowercase()
        if (isSqlite(path)) return true
        if (ext in setOf("wal", "journal", "cache", "tmp", "temp", "dat", "bin", "blob", "thumb")) return true
        if (name.endsWith("-wal") || name.endsWith("-journal")) return true
        if (name.startsWith("thumbdata")) return true
        // Files that match none of the names or extensions above still qualify when they sit under
        // a cache or thumbnails directory.
        return normalized.contains("/cache/") || normalized.contains("/.cache/") || normalized.contains("/thumbnails/") || normalized.contains("/.thumbnails/")
    }

    private fun isSqlite(path: String): Boolean {
        val name = File(path).name.lowercase()
        val ext = File(path).extension.lowercase()
        return ext == "db" || ext == "sqlite" || ext == "sqlite3" || name.endsWith(".db")
    }

    private fun priority(path: String): Int {
        val p = path.replace('\\', '/').lowercase()
        return when {
            // For example, ".../databases/msgstore.db-wal" under that package scores 100, while
            // the same file name in another package scores 90 through the next rule.
            p.contains("com.whatsapp") && (p.contains("/databases/") || p.endsWith(".db-wal") || p.endsWith(".db-journal")) -> 100
            p.endsWith(".db-wal") || p.endsWith(".wal") || p.endsWith(".db-journal") || p.endsWith(".journal") -> 90
            // The "thumbnail" test also matches "/thumbnails/" and "/.thumbnails/", so these
            // directories rank above plain caches.
            p.contains("thumbdata") || p.contains("thumbnail") || p.contains(".thumbnails") -> 80
            isSqlite(path) -> 70
            p.contains("/cache/") || p.contains("/.cache/") -> 60
            else -> 40
        }
    }

    private fun evidenceFor(path: String): String {
        val p = path.replace('\\', '/').lowercase()
        return when {
            // The first matching branch wins, so the package-specific text takes precedence over
            // the generic WAL and journal texts below.
            p.contains("com.whatsapp") && (p.endsWith("-wal") || p.endsWith(".wal") || p.endsWith("journal")) ->
                "ROOT · historial transaccional privado de WhatsApp (WAL/journal); borrado probable, no garantía absoluta"
            p.endsWith("-wal") || p.endsWith(".wal") -> "ROOT · SQLite WAL privado/histórico; candidato de borrado probable"
            // The suffix test "journal" covers both "-journal" and ".journal" names.
            p.endsWith("journal") -> "ROOT · journal transaccional privado; candidato de borrado probable"
            p.contains("thumbdata") || p.contains("thumbnail") -> "ROOT · contenedor privado de miniaturas; puede conservar restos de imágenes eliminadas"
            p.contains("/cache/") || p.contains("/.cache/") -> "ROOT · contenedor binario de caché privada; candidato residual"
            else -> "ROOT · residuo reconstruido desde contenedor privado"
        }
    }

    /**
     * Archivos de usuario ya visibles, agrupados por tamaño, para no mostrar hits duplicados.
     */
    private fun indexVisibleLiveFiles(): Map<Long, List<File>> {
        val out = HashMap<Long, MutableList<File>>()
        val roots = linkedMapOf<String, File>()
        try {
            // Roots are keyed by absolute path, so a volume reached here and again through
            // getExternalFilesDirs is walked only once.
            Environment.getExternalStorageDirectory()?.let { if (it.exists()) roots[it.absolutePath] = it }
        } catch (e: Exception) {
        }
        try {
            context.getExternalFilesDirs(null).forEach { dir ->
                val p = dir?.absolutePath ?: return@forEach
                // For example, "/storage/ABCD-1234/Android/data/pkg/files" becomes the volume root
                // "/storage/ABCD-1234"; idx must be greater than 0, so a path that starts with
                // "/Android/" is ignored.
                val idx = p.indexOf("/Android/", ignoreCase = true)
                if (idx > 0) File(p.substring(0, idx)).let { if (it.exists()) roots[it.absolutePath] = it }
            }
        } catch (e: Exception) {
        }
        val seen = HashSet<String>()
        for (root in roots.values) {
            val stack = ArrayDeque<File>()
            stack.add(root)
            while (stack.isNotEmpty()) {
                val dir = stack.removeLast()
                val key = canonical(dir)
                // Directories are tracked by canonical path, so symlinked or repeated directories
                // are not walked twice.
                if (!seen.add(key)) continue
                val children = (try { dir.listFiles() } catch (e: Exception) { null }) ?: continue
                for (child in children) {
                    if (child.isDirectory) {
                        val name = child.absolutePath.replace('\\', '/').lowercase()
                        // App-private data and obb trees are not descended into.
                        if (!name.contains("/android/data/") && !name.endsWith("/android/data") && !name.contains("/android/obb/") && !name.endsWith("/android/obb")) stack.add(child)
                    } else if (child.isFile && child.absolutePath.let(FileClassifier::isUserFile)) {
                        val len = try { child.length() } catch (e: Exception) { 0L }
                        // Zero-length files and files whose length cannot be read are left out of
                        // the index.
                        if (len > 0L) out.getOrPut(len) { mutableListOf() }.add(child)
                    }
                }
            }
        }
        return out
    }

    private suspend fun hashWholeFile(file: File): String? {
        if (!file.isFile || file.length() <= 0L) return null
        return try {
            val digest = MessageDigest.getInstance("SHA-256")
            BufferedInputStream(FileInputStream(file), HASH_BUFFER_SIZE).use { input ->
                val buffer = ByteArray(HASH_BUFFER_SIZE)
                while (true) {
                    // Cancellation is checked once per buffer read, so hashing a large file stops
                    // within one 128 KiB chunk.
                    currentCoroutineContext().ensureActive()
                    val read = input.read(buffer)
                    if (read <= 0) break
                    digest.update(buffer, 0, read)
                }
            }
            // The result is 64 lowercase hex characters, which is the form it is compared in
            // against candidate hashes from sha256RootRange.
            digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * This provides stable keys for the visited-directory set and the hash cache, and falls back
     * to the absolute path when resolution fails.
     */
    private fun canonical(file: File): String = try {
        file.canonicalPath
    } catch (e: Exception) {
        file.absolutePath
    }

    companion object {
        private const val MAX_CONTAINERS = 4_000
        /**
         * This equals 1 GiB, that is 1,073,741,824 bytes.
         */
        private const val MAX_CONTAINER_SIZE = 1024L * 1024 * 1024
        /**
         * Passed to the stream carver as its per-container result limit; the SQLite path does not
         * receive it.
         */
        private const val MAX_RESULTS_PER_CONTAINER = 250
        private const val HASH_BUFFER_SIZE = 128 * 1024
    }
}
