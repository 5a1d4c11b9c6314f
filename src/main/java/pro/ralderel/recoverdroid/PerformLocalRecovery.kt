/*
 * Recovers the selected files one at a time, showing per-file progress. It then reports how many
 * were copied and how many failed, in the status line and in a dialog. A failure on one file is
 * counted and the loop goes on, while cancellation stops it. The finally block clears the busy
 * state on every exit, including cancellation.
 */
package pro.ralderel.recoverdroid

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.CancellationException
import pro.ralderel.recoverdroid.model.RecoveredFile

internal suspend fun MainActivity.performLocalRecovery(selected: List<RecoveredFile>) {
        var success = 0
        var failed = 0
        try {
            selected.forEachIndexed { index, file ->
                binding.textStatus.text = "Recuperando ${index + 1}/${selected.size}: ${file.displayName}"
                try {
                    recovery.recover(file)
                    success++
                } catch (e: CancellationException) {
                    // Leaving the screen ends the recovery; the files not reached are not failures.
                    throw e
                } catch (_: Exception) {
                    // Any other exception only marks this file as failed, so one bad file does not
                    // stop the rest.
                    failed++
                }
            }
            // For example, 5 selected files with one error give "4 correctos, 1 con error".
            binding.textStatus.text = "Recuperación terminada: $success correctos, $failed con error."
            MaterialAlertDialogBuilder(this)
                .setTitle("Recuperación terminada")
                .setMessage("Se guardaron $success archivos en:\n${recovery.getRecoveryDirectory().absolutePath}" + if (failed > 0) "\n\n$failed no pudieron copiarse." else "")
                .setPositiveButton("Aceptar", null)
                .show()
        } finally {
            setBusy(false, false)
        }
    }
