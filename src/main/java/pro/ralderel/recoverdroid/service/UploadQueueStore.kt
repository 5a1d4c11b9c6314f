package pro.ralderel.recoverdroid.service

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import pro.ralderel.recoverdroid.model.OriginKind
import pro.ralderel.recoverdroid.model.RecoveredFile
import pro.ralderel.recoverdroid.model.RecoveryKind
import java.io.File
import java.io.IOException
import java.util.UUID

/**
 * Persists an upload queue as a JSON file in app storage and its progress counters in
 * SharedPreferences; the file holds the items, the preferences hold where processing stands.
 */
class UploadQueueStore(context: Context) {
    private val appContext = context.applicationContext
    private val prefs: SharedPreferences = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val queueFile = File(appContext.filesDir, "recoverdroid_upload_queue.json")

    @Synchronized
    fun createQueue(files: List<RecoveredFile>) {
        val array = JSONArray()
        files.forEach { file ->
            array.put(
                JSONObject().apply {
                    put("id", UUID.randomUUID().toString())
                    put("file", fileToJson(file))
                }
            )
        }

        // Write to a temporary file and swap it in; fall back to a direct write if the rename fails.
        val tmp = File(queueFile.parentFile, "${queueFile.name}.tmp")
        tmp.writeText(array.toString(), Charsets.UTF_8)
        // The existing file is deleted first because renameTo onto an existing target is not
        // guaranteed to succeed on every filesystem.
        if (queueFile.exists()) queueFile.delete()
        if (!tmp.renameTo(queueFile)) {
            // If the rename fails, the content is written directly so the queue is never left
            // missing after a successful temp write.
            queueFile.writeText(array.toString(), Charsets.UTF_8)
            tmp.delete()
        }

        // A new queue resets progress: session is cleared, counters are zeroed and total is set to
        // the number of files passed in.
        saveState(
            UploadState(
                status = UploadStatus.QUEUED,
                session = "",
                nextIndex = 0,
                total = files.size,
                uploaded = 0,
                failed = 0,
                currentName = "",
                lastError = "",
                updatedAt = System.currentTimeMillis()
            )
        )
    }

    @Synchronized
    @Throws(IOException::class, JSONException::class)
    fun loadQueue(): List<UploadQueueItem> {
        if (!queueFile.isFile) return emptyList()
        // A blank file is treated the same as an absent one, while malformed JSON or items without
        // "id" or "file" throw to the caller.
        val array = JSONArray(queueFile.readText(Charsets.UTF_8).ifBlank { return emptyList() })
        val list = ArrayList<UploadQueueItem>(array.length())
        for (index in 0 until array.length()) {
            val item = array.getJSONObject(index)
            list.add(
                UploadQueueItem(
                    id = item.getString("id"),
                    file = fileFromJson(item.getJSONObject("file"))
                )
            )
        }
        return list
    }

    /**
     * Values that were never saved read as their zero or empty defaults, and an unrecognized
     * status name falls back to NONE.
     */
    fun getState(): UploadState {
        return UploadState(
            status = runCatching { UploadStatus.valueOf(prefs.getString(KEY_STATUS, UploadStatus.NONE.name).orEmpty()) }
                .getOrDefault(UploadStatus.NONE),
            session = prefs.getString(KEY_SESSION, "").orEmpty(),
            nextIndex = prefs.getInt(KEY_NEXT_INDEX, 0),
            total = prefs.getInt(KEY_TOTAL, 0),
            uploaded = prefs.getInt(KEY_UPLOADED, 0),
            failed = prefs.getInt(KEY_FAILED, 0),
            currentName = prefs.getString(KEY_CURRENT_NAME, "").orEmpty(),
            lastError = prefs.getString(KEY_LAST_ERROR, "").orEmpty(),
            updatedAt = prefs.getLong(KEY_UPDATED_AT, 0L)
        )
    }

    fun saveSession(session: String) {
        val state = getState()
        saveState(state.copy(session = session, updatedAt = System.currentTimeMillis()))
    }

    fun markRunning(currentName: String = "") {
        val state = getState()
        saveState(
            state.copy(
                status = UploadStatus.RUNNING,
                currentName = currentName,
                lastError = "",
                updatedAt = System.currentTimeMillis()
            )
        )
    }

    fun markWaitingNetwork(message: String) {
        val state = getState()
        saveState(
            state.copy(
                status = UploadStatus.WAITING_NETWORK,
                lastError = message,
                updatedAt = System.currentTimeMillis()
            )
        )
    }

    /**
     * uploaded is capped at total, so repeated calls for the same item never report more than
     * total uploads, e.g. total 3 stays at 3.
     */
    fun markUploaded(nextIndex: Int, currentName: String = "") {
        val state = getState()
        saveState(
            state.copy(
                status = UploadStatus.RUNNING,
                nextIndex = nextIndex,
                uploaded = (state.uploaded + 1).coerceAtMost(state.total),
                currentName = currentName,
                lastError = "",
                updatedAt = System.currentTimeMillis()
            )
        )
    }

    /**
     * Unlike uploaded, failed is not capped against total.
     */
    fun markSkipped(nextIndex: Int, error: String) {
        val state = getState()
        saveState(
            state.copy(
                status = UploadStatus.RUNNING,
                nextIndex = nextIndex,
                failed = state.failed + 1,
                lastError = error,
                updatedAt = System.currentTimeMillis()
            )
        )
    }

    fun markPaused(message: String) {
        val state = getState()
        saveState(
            state.copy(
                status = UploadStatus.PAUSED,
                currentName = "",
                lastError = message,
                updatedAt = System.currentTimeMillis()
            )
        )
    }

    fun markError(message: String) {
        val state = getState()
        saveState(
            state.copy(
                status = UploadStatus.ERROR,
                currentName = "",
                lastError = message,
                updatedAt = System.currentTimeMillis()
            )
        )
    }

    /**
     * Setting nextIndex to total makes hasPending false even if later code reads the index.
     */
    fun markCompleted() {
        val state = getState()
        saveState(
            state.copy(
                status = UploadStatus.COMPLETED,
                nextIndex = state.total,
                currentName = "",
                lastError = "",
                updatedAt = System.currentTimeMillis()
            )
        )
    }

    @Synchronized
    fun clearQueue() {
        queueFile.delete()
        // Clearing the whole preferences file drops every key, so getState returns status NONE
        // afterwards.
        prefs.edit().clear().commit()
    }

    /**
     * commit writes synchronously, so the state is on disk before the call returns; this blocks
     * the calling thread.
     */
    private fun saveState(state: UploadState) {
        prefs.edit()
            .putString(KEY_STATUS, state.status.name)
            .putString(KEY_SESSION, state.session)
            .putInt(KEY_NEXT_INDEX, state.nextIndex)
            .putInt(KEY_TOTAL, state.total)
            .putInt(KEY_UPLOADED, state.uploaded)
            .putInt(KEY_FAILED, state.failed)
            .putString(KEY_CURRENT_NAME, state.currentName)
            .putString(KEY_LAST_ERROR, state.lastError)
            .putLong(KEY_UPDATED_AT, state.updatedAt)
            .commit()
    }

    private fun fileToJson(file: RecoveredFile): JSONObject = JSONObject().apply {
        put("sourcePath", file.sourcePath)
        put("displayName", file.displayName)
        put("category", file.category)
        put("extension", file.extension)
        put("sizeBytes", file.sizeBytes)
        // A null modifiedMs is stored as JSON null so fileFromJson can tell it apart from zero.
        if (file.modifiedMs != null) put("modifiedMs", file.modifiedMs) else put("modifiedMs", JSONObject.NULL)
        put("kind", file.kind.name)
        put("embeddedOffset", file.embeddedOffset)
        put("embeddedLength", file.embeddedLength)
        put("isRootSource", file.isRootSource)
        put("originKind", file.originKind.name)
        put("originEvidence", file.originEvidence)
    }

    private fun fileFromJson(item: JSONObject): RecoveredFile {
        // optLong is used only after the null check, so a missing key also yields null rather than
        // 0.
        val modifiedMs = if (item.isNull("modifiedMs")) null else item.optLong("modifiedMs")
        // Unknown or renamed enum values fall back to EXISTING and UNKNOWN instead of failing the
        // whole queue load.
        val kind = runCatching { RecoveryKind.valueOf(item.getString("kind")) }.getOrDefault(RecoveryKind.EXISTING)
        val originKind = runCatching {
            OriginKind.valueOf(item.optString("originKind", OriginKind.UNKNOWN.name))
        }.getOrDefault(OriginKind.UNKNOWN)
        return RecoveredFile(
            sourcePath = item.getString("sourcePath"),
            displayName = item.getString("displayName"),
            category = item.optString("category", "Otro"),
            extension = item.optString("extension", ""),
            sizeBytes = item.optLong("sizeBytes", 0L),
            modifiedMs = modifiedMs,
            kind = kind,
            embeddedOffset = item.optLong("embeddedOffset", -1L),
            embeddedLength = item.optLong("embeddedLength", -1L),
            isRootSource = item.optBoolean("isRootSource", false),
            originKind = originKind,
            originEvidence = item.optString("originEvidence", ""),
            isSelected = false
        )
    }

    companion object {
        private const val PREFS = "recoverdroid_upload_state"
        private const val KEY_STATUS = "status"
        private const val KEY_SESSION = "session"
        private const val KEY_NEXT_INDEX = "next_index"
        private const val KEY_TOTAL = "total"
        private const val KEY_UPLOADED = "uploaded"
        private const val KEY_FAILED = "failed"
        private const val KEY_CURRENT_NAME = "current_name"
        private const val KEY_LAST_ERROR = "last_error"
        private const val KEY_UPDATED_AT = "updated_at"
    }
}
