package pro.ralderel.recoverdroid

import android.os.Environment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun opensWithEveryBoundViewAndTheRecoveryFolder() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = activity.binding.root
        listOf(R.id.buttonDeselectAll, R.id.buttonGrant, R.id.buttonRecover, R.id.buttonScan, R.id.buttonSelectAll,
            R.id.buttonStop, R.id.buttonUpload, R.id.editSearch, R.id.progressBar, R.id.recyclerResults, R.id.spinnerFilter,
            R.id.switchDeepCarve, R.id.switchIncludeExisting, R.id.textCount, R.id.textPermission, R.id.textRecoveryFolder,
            R.id.textRoot, R.id.textSelectedCount, R.id.textStatus
        ).forEach { assertTrue(root.findViewById<android.view.View>(it) != null) }
        assertTrue(activity.binding.textRecoveryFolder.text.contains(activity.recovery.getRecoveryDirectory().absolutePath))
        assertEquals("Detener", activity.binding.buttonStop.text.toString())
    }
}
