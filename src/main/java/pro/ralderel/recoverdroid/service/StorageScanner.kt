/*
 * Walks every shared-storage volume depth-first and returns a cold Flow of ScanEvents, so nothing
 * is scanned until the flow is collected. getStorageRoots supplies the volume roots, and
 * shouldSkipDirectory prunes app-private folders. FileClassifier decides which regular files
 * become items, and SignatureCarver can pull further items out of container files. The file, byte
 * and item counters are shared across all roots and reported in periodic Progress events and one
 * closing Finished event. Cancellation is checked per directory, per child and per carved item.
 */
package pro.ralderel.recoverdroid.service

import android.content.Context
import android.os.Environment
import java.io.File
import java.util.ArrayDeque
import java.util.Locale
import kotlin.math.max
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import pro.ralderel.recoverdroid.model.RecoveredFile
import pro.ralderel.recoverdroid.model.RecoveryKind
import pro.ralderel.recoverdroid.model.ScanEvent

class StorageScanner(private val context: Context) {
    private val carver = SignatureCarver()

    /**
     * deepCarve turns on carving of files that FileClassifier.shouldCarveContainer accepts.
     * includeExisting also emits ordinary files, not just cache or hidden ones.
     */
    fun scanSharedStorage(deepCarve: Boolean, includeExisting: Boolean): Flow<ScanEvent> = flow {
        var filesExamined = 0L
        var bytesExamined = 0L
        var recovered = 0

        val roots = getStorageRoots()
        // This set is shared by all roots and keyed by canonical path, so a directory reached
        // twice, through overlapping roots or a symlink, is listed only once.
        val visited = HashSet<String>()

        for (root in roots) {
            val queue = ArrayDeque<File>()
            queue.add(root)

            while (queue.isNotEmpty()) {
                currentCoroutineContext().ensureActive()
                // Taking from the same end that add uses makes the deque a stack, so the walk is
                // depth-first.
                val dir = queue.removeLast()

                // canonicalPath can throw an IOException, so the absolute path is used as the
                // fallback key.
                val visitedKey = try { dir.canonicalPath } catch (e: Exception) { dir.absolutePath }
                if (!visited.add(visitedKey)) continue

                // listFiles returns null for unreadable directories, and those are skipped
                // silently.
                val children = (try { dir.listFiles() } catch (e: Exception) { null }) ?: continue
                for (child in children) {
                    currentCoroutineContext().ensureActive()

                    if (child.isDirectory) {
                        if (!shouldSkipDirectory(child.absolutePath)) {
                            queue.add(child)
                        }
                        continue
                    }

                    if (!child.isFile) continue

                    val path = child.absolutePath
                    // A failed length read counts as 0. Every regular file is counted here, even
                    // ones that yield no item.
                    val length = try { child.length() } catch (e: Exception) { 0L }
                    filesExamined++
                    bytesExamined += max(0L, length)

                    if (FileClassifier.isUserFile(path)) {
                        // The cache check runs first, so a path that looks both cached and hidden
                        // is classed as CACHE_OR_THUMBNAIL.
                        val kind = when {
                            FileClassifier.looksLikeCache(path) -> RecoveryKind.CACHE_OR_THUMBNAIL
                            FileClassifier.looksHidden(path) -> RecoveryKind.HIDDEN_OR_UNINDEXED
                            else -> RecoveryKind.EXISTING
                        }
                        if (includeExisting || kind != RecoveryKind.EXISTING) {
                            recovered++
                            emit(ScanEvent.Item(
                                RecoveredFile(
                                    sourcePath = path,
                                    displayName = child.name,
                                    category = FileClassifier.categoryFromPath(path),
                                    extension = child.extension.takeIf { it.isNotBlank() }?.let { ".$it" } ?: "",
                                    sizeBytes = length,
                                    modifiedMs = child.lastModified().takeIf { it > 0 },
                                    kind = kind
                                )
                            ))
                        }
                    }

                    if (deepCarve && FileClassifier.shouldCarveContainer(path, length)) {
                        // If carving throws, this file yields no carved items and the walk
                        // continues.
                        val found = try { carver.scanFile(path) } catch (e: Exception) { emptyList() }
                        for (f in found) {
                            currentCoroutineContext().ensureActive()
                            recovered++
                            emit(ScanEvent.Item(f))
                        }
                    }

                    // Progress goes out on every 50th counted file (50, 100, …), after that file's
                    // items have been emitted.
                    if (filesExamined % 50L == 0L) {
                        emit(ScanEvent.Progress("Escaneando almacenamiento", path, filesExamined, bytesExamined, recovered))
                    }
                }
            }
        }

        // The final Progress event carries fraction 1.0 and an empty path, and Finished repeats
        // the same totals.
        emit(ScanEvent.Progress("Escaneo compartido terminado", "", filesExamined, bytesExamined, recovered, 1.0))
        emit(ScanEvent.Finished(filesExamined, bytesExamined, recovered))
    }

    // Obtiene las raíces de almacenamiento accesibles, incluyendo volúmenes externos como tarjetas SD.
    private fun getStorageRoots(): List<File> {
        // Keying by absolute path removes duplicate roots while keeping insertion order, so
        // primary storage is walked first.
        val found = LinkedHashMap<String, File>()

        // 1) Almacenamiento interno principal
        try {
            Environment.getExternalStorageDirectory()?.let {
                if (it.exists()) found[it.absolutePath] = it
            }
        } catch (e: Exception) {
        }

        // 2) Todas las raíces de volumen accesibles a la app (incluye SD Card externa)
        try {
            val dirs = context.getExternalFilesDirs(null)
            for (d in dirs) {
                val path = d?.absolutePath ?: continue
                // For /storage/VOL/Android/data/pkg/files this cuts at "/Android/" and gives
                // /storage/VOL. Requiring index > 0 rejects paths that start with /Android/.
                val index = path.indexOf("/Android/", ignoreCase = true)
                if (index > 0) {
                    val volRoot = File(path.substring(0, index))
                    if (volRoot.exists()) found[volRoot.absolutePath] = volRoot
                }
            }
        } catch (e: Exception) {
        }

        return found.values.toList()
    }

    // Omite los directorios Android/obb y Android/data.
    private fun shouldSkipDirectory(path: String): Boolean {
        // Separators and case are normalized. The endsWith checks match the directory itself and
        // the contains checks match its descendants, while a sibling like Android/dataset is not
        // skipped.
        val normalized = path.replace('\\', '/').lowercase(Locale.ROOT)
        return normalized.contains("/android/obb/") ||
            normalized.endsWith("/android/obb") ||
            normalized.contains("/android/data/") ||
            normalized.endsWith("/android/data")
    }
}
