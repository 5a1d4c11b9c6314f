package pro.ralderel.recoverdroid.service

import java.io.File
import java.util.Locale

/**
 * Reglas por ruta: qué es un archivo de usuario (foto, vídeo, audio, documento), en qué categoría
 * cae y qué archivos que no son de usuario pueden contener restos de ellos (contenedores).
 */
object FileClassifier {
    /** Categories in the order the filter lists them; "Otro" is RecoveredFile's default. */
    val categories = listOf("Foto", "Video", "Audio", "Documento", "Otro")

    private val PHOTO = setOf("jpg", "jpeg", "png", "webp", "gif", "bmp", "heic", "heif", "dng")
    private val VIDEO = setOf("mp4", "3gp", "mkv", "webm", "mov", "avi", "m4v")
    private val AUDIO = setOf("mp3", "m4a", "aac", "ogg", "opus", "wav", "flac", "amr")
    private val DOCUMENT = setOf("pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "odt", "ods", "odp", "rtf", "epub")
    private val SQLITE = setOf("db", "sqlite", "sqlite3")
    private val CONTAINER = SQLITE + setOf("wal", "journal", "shm", "cache", "tmp", "temp", "dat", "bin", "blob", "thumb", "idx")
    private const val MIN_CONTAINER = 256L
    private const val MAX_CONTAINER = 1024L * 1024 * 1024

    fun categoryFromPath(path: String): String = when (extension(path)) {
        in PHOTO -> "Foto"
        in VIDEO -> "Video"
        in AUDIO -> "Audio"
        in DOCUMENT -> "Documento"
        else -> "Otro"
    }

    fun isUserFile(path: String): Boolean = categoryFromPath(path) != "Otro"

    fun looksLikeCache(path: String): Boolean {
        val normalized = normalize(path)
        return normalized.contains("/cache/") || normalized.contains("/.cache/") ||
            normalized.contains("/thumbnails/") || normalized.contains("/.thumbnails/") ||
            File(normalized).name.startsWith("thumbdata")
    }

    /** A file whose name, or any folder above it, starts with a dot. */
    fun looksHidden(path: String): Boolean = normalize(path).split('/').any { it.startsWith(".") && it != "." && it != ".." }

    /** Non-user files that can hold user files: databases, caches, thumbnails, temp and binary blobs. */
    fun shouldCarveContainer(path: String, length: Long): Boolean {
        if (!shouldCarveDeletedResidueContainer(path, length)) return false
        return extension(path) in CONTAINER || looksLikeCache(path)
    }

    fun isSqliteDatabase(path: String, length: Long): Boolean =
        length in MIN_CONTAINER..MAX_CONTAINER && extension(path) in SQLITE

    /** Any non-user file within the container bounds, for a container whose content was already confirmed. */
    fun shouldCarveDeletedResidueContainer(path: String, size: Long): Boolean =
        size in MIN_CONTAINER..MAX_CONTAINER && !isUserFile(path)

    private fun normalize(path: String) = path.replace('\\', '/').lowercase(Locale.ROOT)

    private fun extension(path: String) = File(normalize(path)).name.substringAfterLast('.', "")
}
