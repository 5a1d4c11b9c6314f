package pro.ralderel.recoverdroid.service

import pro.ralderel.recoverdroid.model.RecoveredFile

/**
 * Pairs a RecoveredFile with a String id.
 */
data class UploadQueueItem(val id: String, val file: RecoveredFile)
