package pro.ralderel.recoverdroid

import android.app.AppOpsManager
import android.os.Looper
import android.provider.Settings
import androidx.core.widget.doAfterTextChanged
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pro.ralderel.recoverdroid.model.RecoveryKind

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val photo = Media.jpeg(700, 10)
    private val carvedJpeg = Media.jpeg(900, 11)

    private fun MainActivity.names() = allResults.map { it.displayName }.toSet()

    @Test
    fun grantOpensAllFilesAccessAndThePermissionTextFollowsItWhenTheScreenComesBack() {
        val context = RuntimeEnvironment.getApplication()
        val appOps = shadowOf(context.getSystemService(AppOpsManager::class.java))
        fun allFilesAccess(mode: Int) = appOps.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, context.applicationInfo.uid, context.packageName, mode)
        allFilesAccess(AppOpsManager.MODE_ERRORED)
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        val activity = launchMain(controller)
        assertEquals("Sin acceso al almacenamiento", activity.binding.textPermission.text.toString())

        activity.click(activity.binding.buttonGrant)
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(activity).nextStartedActivity.action)
        allFilesAccess(AppOpsManager.MODE_ALLOWED)
        controller.pause().resume()
        assertEquals("Acceso al almacenamiento concedido", activity.binding.textPermission.text.toString())
    }

    @Test
    fun scanFindsHiddenAndCacheFilesAndExistingOnesOnlyWhenAsked() {
        sharedFile("DCIM/.private/secret.jpg", photo)
        sharedFile("DCIM/.thumbnails/thumb.jpg", photo)
        sharedFile("DCIM/Camera/plain.jpg", photo)
        val activity = launchMain()

        activity.scan()
        assertEquals(setOf("secret.jpg", "thumb.jpg"), activity.names())
        assertEquals(RecoveryKind.HIDDEN_OR_UNINDEXED, activity.allResults.single { it.displayName == "secret.jpg" }.kind)
        assertEquals(RecoveryKind.CACHE_OR_THUMBNAIL, activity.allResults.single { it.displayName == "thumb.jpg" }.kind)
        assertEquals("Escaneo terminado: 2 resultados.", activity.binding.textStatus.text.toString())

        activity.scan(includeExisting = true)
        assertEquals(setOf("secret.jpg", "thumb.jpg", "plain.jpg"), activity.names())
        assertEquals(3, activity.binding.recyclerResults.adapter!!.itemCount)
    }

    @Test
    fun deepCarveFilterSearchSelectAllAndRecover() {
        sharedFile("DCIM/.private/secret.jpg", photo)
        sharedFile("Documents/.old/report.pdf", Media.pdf(500, 12))
        sharedFile("Download/blob.dat", Media.container(8000, 3000 to carvedJpeg))
        val activity = launchMain()

        activity.scan(deepCarve = true)
        val carved = activity.allResults.single { it.kind == RecoveryKind.CARVED_CANDIDATE }
        assertEquals(3000L to 900L, carved.embeddedOffset to carved.embeddedLength)

        activity.binding.spinnerFilter.setSelection(4) // Documento
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("1 de 3 resultados", activity.binding.textCount.text.toString())
        activity.binding.spinnerFilter.setSelection(0)
        activity.binding.editSearch.setText("CARVED")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("1 de 3 resultados", activity.binding.textCount.text.toString())
        activity.binding.editSearch.setText("")

        activity.click(activity.binding.buttonSelectAll)
        assertEquals("3 seleccionados", activity.binding.textSelectedCount.text.toString())
        activity.click(activity.binding.buttonRecover)
        waitUntil("the recovery") { activity.binding.buttonScan.isEnabled }
        assertTrue(activity.binding.textStatus.text.startsWith("Recuperación terminada: 3 correctos, 0 con error."))
        assertArrayEquals(carvedJpeg, activity.recoveredBytes(carved))
        assertArrayEquals(photo, activity.recoveredBytes(activity.allResults.single { it.displayName == "secret.jpg" }))
    }

    @Test
    fun leavingTheScreenStopsARecoveryInsteadOfCountingTheRestAsFailed() {
        repeat(3) { sharedFile("DCIM/.private/photo$it.jpg", photo) }
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        val activity = launchMain(controller)
        activity.scan()
        activity.click(activity.binding.buttonSelectAll)
        // The screen is left as the first file starts.
        activity.binding.textStatus.doAfterTextChanged { if (it.toString().startsWith("Recuperando 1/3")) controller.destroy() }
        activity.click(activity.binding.buttonRecover)
        waitUntil("the recovery to end") { activity.binding.buttonScan.isEnabled }
        assertTrue(activity.binding.textStatus.text.startsWith("Recuperando 1/3"))
    }

    @Test
    fun stopEndsARunningScanAndKeepsWhatItFound() {
        repeat(3000) { sharedFile(".many/photo$it.jpg", photo) }
        val activity = launchMain()
        // Stop is pressed as soon as the list first shows results.
        activity.binding.recyclerResults.adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                if (activity.allResults.isNotEmpty()) activity.binding.buttonStop.performClick()
            }
        })
        activity.click(activity.binding.buttonScan)
        waitUntil("the stop") { activity.binding.buttonScan.isEnabled }
        assertTrue(activity.binding.textStatus.text.startsWith("Escaneo detenido"))
        assertTrue(activity.allResults.size in 1 until 3000)
        assertEquals(activity.allResults.size, activity.binding.recyclerResults.adapter!!.itemCount)
    }
}
