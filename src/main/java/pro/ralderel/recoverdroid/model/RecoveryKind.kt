/*
 * Lists the ways a scan can classify a recovered file.
 */
package pro.ralderel.recoverdroid.model

enum class RecoveryKind {
    EXISTING,
    HIDDEN_OR_UNINDEXED,
    CACHE_OR_THUMBNAIL,
    CARVED_CANDIDATE,
    ROOT_PRIVATE
}
