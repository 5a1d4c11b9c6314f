/*
 * Dismisses the given dialog when the job or continuation it is registered on completes, whatever
 * the cause.
 */
package pro.ralderel.recoverdroid

import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.CompletionHandler

internal class ConfirmRootScanDismiss(
    private val dialog: AlertDialog
) : CompletionHandler {
    override fun invoke(cause: Throwable?) = dialog.dismiss()
}
