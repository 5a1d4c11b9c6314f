package pro.ralderel.recoverdroid.service

data class UploadState(
    val status: UploadStatus = UploadStatus.NONE,
    val session: String = "",
    val nextIndex: Int = 0,
    val total: Int = 0,
    val uploaded: Int = 0,
    val failed: Int = 0,
    val currentName: String = "",
    val lastError: String = "",
    val updatedAt: Long = 0L,
) {
    /**
     * Pending requires a non-empty queue with items left, and excludes COMPLETED and NONE, so
     * PAUSED, ERROR, QUEUED and WAITING_NETWORK with items left all count.
     */
    val hasPending: Boolean
        get() = total > 0 && nextIndex < total && status != UploadStatus.COMPLETED && status != UploadStatus.NONE

    /**
     * WAITING_NETWORK counts as active because the upload is still meant to resume on its own.
     */
    val isActive: Boolean
        get() = status == UploadStatus.RUNNING || status == UploadStatus.WAITING_NETWORK
}
