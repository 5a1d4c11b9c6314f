/*
 * Answers a pending confirmation with false when the dialog button it is set on is pressed.
 */
package pro.ralderel.recoverdroid

import android.content.DialogInterface
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class ConfirmRootScanNegativeListener(
    private val continuation: CancellableContinuation<Boolean>
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Skips the resume if another listener already completed the continuation, since a second
        // resume throws.
        if (continuation.isActive) {
            continuation.resume(false)
        }
    }
}
