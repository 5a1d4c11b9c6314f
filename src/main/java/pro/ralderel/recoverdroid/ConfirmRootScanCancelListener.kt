/*
 * Answers a pending yes/no confirmation with false when the dialog is cancelled.
 */
package pro.ralderel.recoverdroid

import android.content.DialogInterface
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class ConfirmRootScanCancelListener(
    private val continuation: CancellableContinuation<Boolean>
) : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface) {
        // A button may already have resumed the continuation, and resuming it a second time would
        // throw.
        if (continuation.isActive) {
            continuation.resume(false)
        }
    }
}
