/*
 * Events a scan emits: Progress snapshots, one Item per found file and a closing Finished with
 * totals; Progress.fraction stays null when no completion ratio is given.
 */
package pro.ralderel.recoverdroid.model

sealed interface ScanEvent {
    data class Progress(
        val phase: String,
        val currentPath: String,
        val filesExamined: Long,
        val bytesExamined: Long,
        val candidatesFound: Int,
        val fraction: Double? = null
    ) : ScanEvent

    data class Item(val file: RecoveredFile) : ScanEvent

    data class Finished(
        val filesExamined: Long,
        val bytesExamined: Long,
        val candidatesFound: Int
    ) : ScanEvent
}
