/*
 * Holds one file a scan turned up, with its source, size, date, how it was found and where it sits
 * inside its source, and derives Spanish labels for display.
 */
package pro.ralderel.recoverdroid.model

data class RecoveredFile(
    val sourcePath: String,
    val displayName: String,
    val category: String = "Otro",
    val extension: String = "",
    val sizeBytes: Long = 0,
    val modifiedMs: Long? = null,
    val kind: RecoveryKind,
    val embeddedOffset: Long = -1,
    val embeddedLength: Long = -1,
    val isRootSource: Boolean = false,
    val originKind: OriginKind = OriginKind.UNKNOWN,
    val originEvidence: String = "",
    var isSelected: Boolean = false
) {
    /**
     * The when is exhaustive, so adding a RecoveryKind constant fails compilation until it gets a
     * label here.
     */
    val kindLabel: String
        get() = when (kind) {
            RecoveryKind.EXISTING -> "Existente"
            RecoveryKind.HIDDEN_OR_UNINDEXED -> "Oculto / no indexado"
            RecoveryKind.CACHE_OR_THUMBNAIL -> "Caché / miniatura"
            RecoveryKind.CARVED_CANDIDATE -> "Posible recuperable"
            RecoveryKind.ROOT_PRIVATE -> "Privado (ROOT)"
        }

    /**
     * The default size of 0, and any negative size, shows as unknown rather than as 0 B.
     */
    val sizeLabel: String
        get() = if (sizeBytes <= 0) "Tamaño desconocido" else formatSize(sizeBytes)

    val detail: String
        get() = "$kindLabel · $sizeLabel"

    companion object {
        private val TRAILING_ZEROS = Regex("[.,]00 ")

        fun formatSize(bytes: Long): String {
            val units = arrayOf("B", "KB", "MB", "GB", "TB")
            var value = bytes.toDouble()
            var index = 0
            // Divides by 1024 until the value is under 1024 or the unit is TB, so 1536 gives "1.50
            // KB" and 2048 gives "2.00 KB", trimmed to "2 KB".
            while (value >= 1024.0 && index < units.lastIndex) {
                value /= 1024.0
                index += 1
            }
            // Plain bytes print with no decimals. Other units drop a trailing .00 (or ,00 where the
            // locale writes a decimal comma).
            return if (index == 0) "${value.toLong()} ${units[index]}" else String.format("%.2f %s", value, units[index]).replace(TRAILING_ZEROS, " ")
        }
    }
}
