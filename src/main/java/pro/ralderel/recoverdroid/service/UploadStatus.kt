package pro.ralderel.recoverdroid.service

/**
 * Names are stored in preferences by name, so renaming a constant makes saved state read back as
 * NONE.
 */
enum class UploadStatus {
    NONE,
    QUEUED,
    RUNNING,
    WAITING_NETWORK,
    PAUSED,
    COMPLETED,
    ERROR,
}
