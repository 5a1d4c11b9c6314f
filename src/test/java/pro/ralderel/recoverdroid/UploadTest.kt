package pro.ralderel.recoverdroid

import java.io.File
import java.io.IOException
import java.net.Socket
import java.net.URL
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.RuntimeEnvironment
import pro.ralderel.recoverdroid.model.OriginKind
import pro.ralderel.recoverdroid.model.RecoveredFile
import pro.ralderel.recoverdroid.model.RecoveryKind
import pro.ralderel.recoverdroid.service.UploadQueueStore
import pro.ralderel.recoverdroid.service.UploadStatus

@RunWith(RobolectricTestRunner::class)
class UploadTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val context = RuntimeEnvironment.getApplication()
    private val store = UploadQueueStore(context)
    private var server: Process? = null
    private val photo = Media.jpeg(700, 50)
    private val carvedJpeg = Media.jpeg(900, 51)

    /** Starts stubs/upload_server.py on the port of the upload_url setting; returns its storage folder. */
    private fun startServer(): File {
        val storage = folder.newFolder("server")
        val port = URL(context.getString(R.string.upload_url)).port
        server = ProcessBuilder("python3", "stubs/upload_server.py", "$port", storage.path).inheritIO().start()
        waitUntil("the upload server") { try { Socket("localhost", port).close(); true } catch (_: IOException) { false } }
        return storage
    }

    @After
    fun stopServer() {
        server?.destroy()
        server?.waitFor()
    }

    private fun scannedAndSelected(controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java)): MainActivity {
        sharedFile("DCIM/.private/photo.jpg", photo)
        sharedFile("Download/blob.dat", Media.container(8000, 3000 to carvedJpeg))
        return launchMain(controller).apply {
            scan(deepCarve = true)
            click(binding.buttonSelectAll)
        }
    }

    private fun MainActivity.uploadUntil(status: UploadStatus) {
        click(binding.buttonUpload)
        waitUntil("upload $status") { store.getState().status == status }
    }

    @Test
    fun selectedFilesArriveWholeAndCarvedAndAnUnreadableOneIsSkipped() {
        val storage = startServer()
        sharedFile("DCIM/.private/gone.jpg", Media.jpeg(600, 52))
        val activity = scannedAndSelected()
        File(activity.allResults.single { it.displayName == "gone.jpg" }.sourcePath).delete()

        activity.uploadUntil(UploadStatus.COMPLETED)
        assertEquals(2 to 1, store.getState().let { it.uploaded to it.failed })
        val session = storage.listFiles()!!.single()
        assertArrayEquals(photo, File(session, "photo.jpg").readBytes())
        assertArrayEquals(carvedJpeg, File(session, "carved_BB8.jpg").readBytes())
    }

    @Test
    fun withNoServerItWaitsForTheNetworkAndGoesOnInOneSessionWhenTheScreenOpensAgain() {
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        scannedAndSelected(controller).uploadUntil(UploadStatus.WAITING_NETWORK)
        controller.pause().stop().destroy()
        assertEquals(UploadStatus.WAITING_NETWORK, store.getState().status)

        val storage = startServer()
        launchMain()
        waitUntil("the resumed upload") { store.getState().status == UploadStatus.COMPLETED }
        assertEquals(2, store.getState().uploaded)
        assertEquals(setOf("photo.jpg", "carved_BB8.jpg"), storage.listFiles()!!.single().list()!!.toSet())
    }

    @Test
    fun stopPausesTheUpload() {
        val activity = scannedAndSelected()
        activity.uploadUntil(UploadStatus.WAITING_NETWORK)
        activity.click(activity.binding.buttonStop)
        waitUntil("the pause") { store.getState().status == UploadStatus.PAUSED }
        assertEquals(0, store.getState().uploaded)
    }

    @Test
    fun theQueueKeepsACarvedWhatsAppItemWhole() {
        val item = RecoveredFile(
            sourcePath = "/sdcard/WhatsApp/Databases/msgstore.db", displayName = "carved_C10.jpg", category = "Foto",
            extension = ".jpg", sizeBytes = 800, modifiedMs = null, kind = RecoveryKind.CARVED_CANDIDATE,
            embeddedOffset = 3088, embeddedLength = 800, originKind = OriginKind.WHATSAPP_SENT_PROBABLE,
            originEvidence = "residuo reconstruido; el contenedor conserva WhatsApp Images/Sent"
        )
        store.createQueue(listOf(item))
        assertEquals(listOf(item), store.loadQueue().map { it.file })
        assertEquals(UploadStatus.QUEUED to 1, store.getState().let { it.status to it.total })
    }
}
