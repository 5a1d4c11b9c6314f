package pro.ralderel.recoverdroid.service

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Sube la cola de UploadQueueStore al servidor de subida: abre una sesión una vez, envía cada
 * archivo por su displayName y guarda el avance tras cada uno. Sin red espera y sigue por
 * nextIndex en la misma sesión.
 *
 * Server protocol: POST {url}sessions answers the new session id as text;
 * PUT {url}sessions/{id}/files?name={displayName} stores the body.
 */
class UploadManager(
    private val store: UploadQueueStore,
    private val recovery: RecoveryManager,
    private val serverUrl: String,
    private val stagingDir: File
) {
    /** Runs the saved queue from its nextIndex until it is completed or fails; cancelling leaves the state as it stands. */
    suspend fun run(onState: suspend (UploadState) -> Unit) = withContext(Dispatchers.IO) {
        val items = try {
            store.loadQueue()
        } catch (e: Exception) {
            store.markError("No se pudo leer la cola: ${e.message}")
            onState(store.getState())
            return@withContext
        }
        while (true) {
            try {
                if (store.getState().session.isEmpty()) {
                    val session = openSession() ?: run {
                        store.markError("El servidor rechazó la sesión")
                        onState(store.getState())
                        return@withContext
                    }
                    store.saveSession(session)
                }
                for (index in store.getState().nextIndex until items.size) {
                    ensureActive()
                    val file = items[index].file
                    store.markRunning(file.displayName)
                    onState(store.getState())
                    val staged = File(stagingDir, "upload.tmp")
                    try {
                        // The same bytes recovery writes; an item that cannot be read is skipped.
                        if (runCatching { staged.outputStream().use { recovery.copyBytes(file, it) } }.isFailure) {
                            store.markSkipped(index + 1, "${file.displayName}: no se pudo leer")
                            continue
                        }
                        val code = send(store.getState().session, file.displayName, staged)
                        if (code in 200..299) store.markUploaded(index + 1, file.displayName)
                        else store.markSkipped(index + 1, "${file.displayName}: rechazado ($code)")
                    } finally {
                        staged.delete()
                    }
                }
                store.markCompleted()
                onState(store.getState())
                return@withContext
            } catch (e: IOException) {
                store.markWaitingNetwork("Sin conexión con el servidor: ${e.message}")
                onState(store.getState())
                delay(RETRY_MS)
            }
        }
    }

    private fun openSession(): String? {
        val connection = connect("sessions", "POST")
        try {
            connection.setFixedLengthStreamingMode(0)
            connection.outputStream.close()
            if (connection.responseCode !in 200..299) return null
            return connection.inputStream.bufferedReader().readText().trim().ifEmpty { null }
        } finally {
            connection.disconnect()
        }
    }

    private fun send(session: String, name: String, staged: File): Int {
        val connection = connect("sessions/${URLEncoder.encode(session, "UTF-8")}/files?name=${URLEncoder.encode(name, "UTF-8")}", "PUT")
        try {
            connection.setFixedLengthStreamingMode(staged.length())
            connection.outputStream.use { out -> staged.inputStream().use { it.copyTo(out) } }
            return connection.responseCode
        } finally {
            connection.disconnect()
        }
    }

    private fun connect(path: String, method: String): HttpURLConnection =
        (URL(serverUrl.trimEnd('/') + "/" + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            doOutput = true
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
        }

    companion object {
        private const val RETRY_MS = 1000L
        private const val TIMEOUT_MS = 15_000
    }
}
