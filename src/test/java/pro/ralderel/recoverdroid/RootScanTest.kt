package pro.ralderel.recoverdroid

import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pro.ralderel.recoverdroid.model.RecoveryKind
import pro.ralderel.recoverdroid.service.RootSQLiteFreelistScanner
import pro.ralderel.recoverdroid.service.RootService
import pro.ralderel.recoverdroid.service.RootStreamCarver

/** Root goes through stubs/su, which the build puts on the tests' PATH. */
@RunWith(RobolectricTestRunner::class)
class RootScanTest {
    private val context = RuntimeEnvironment.getApplication()
    private val rootService = RootService(context)
    private val jpeg = Media.jpeg(5000, 40)
    private val png = Media.png(3000, 41)
    private val photo = Media.jpeg(2000, 42)

    /** A WAL in another app's private folder, beside this app's data directory. */
    private fun privateWal() = File(context.dataDir.parentFile, "com.example.chat/databases/store.db-wal").apply {
        parentFile!!.mkdirs()
        writeBytes(Media.container(20000, 1000 to jpeg, 8000 to png, 14000 to photo))
        sharedFile("DCIM/Camera/photo.jpg", photo)
    }

    private fun file(name: String, bytes: ByteArray) = File(context.cacheDir, name).apply { writeBytes(bytes) }

    @Test
    fun acceptedRootScanListsPrivateImagesNotSeenOnSharedStorageAndRecoversThem() {
        privateWal()
        val activity = launchMain()
        assertEquals("ROOT disponible: se ofrecerá el escaneo privado", activity.binding.textRoot.text.toString())

        activity.scan(acceptRoot = true)
        val found = activity.allResults.filter { it.kind == RecoveryKind.ROOT_PRIVATE }
        assertEquals(setOf(1000L to 5000L, 8000L to 3000L), found.map { it.embeddedOffset to it.embeddedLength }.toSet())

        activity.click(activity.binding.buttonSelectAll)
        activity.click(activity.binding.buttonRecover)
        waitUntil("the recovery") { activity.binding.buttonScan.isEnabled }
        assertArrayEquals(jpeg, activity.recoveredBytes(found.single { it.extension == ".jpg" }))
        assertArrayEquals(png, activity.recoveredBytes(found.single { it.extension == ".png" }))
    }

    @Test
    fun decliningRunsNoRootScan() {
        privateWal()
        val activity = launchMain()
        activity.scan(acceptRoot = false)
        assertTrue(activity.allResults.none { it.kind == RecoveryKind.ROOT_PRIVATE })
        assertEquals("Escaneo terminado: 0 resultados.", activity.binding.textStatus.text.toString())
    }

    @Test
    fun streamCarverFindsSignaturesAcrossReadBlocksAndInARangeStartingPastZero() = runBlocking {
        val block = 512 * 1024
        val straddling = file("blocks.bin", Media.container(2 * block + 1000, block - 2 to jpeg, 2 * block - 100 to Media.png(104, 43)))
        val carved = RootStreamCarver(rootService).scanFile(straddling.path, straddling.length())
        assertEquals(setOf(block - 2L to 5000L, 2L * block - 100 to 104L), carved.map { it.embeddedOffset to it.embeddedLength }.toSet())

        val ranged = file("range.bin", Media.container(20000, 4000 to Media.jpeg(600, 44), 6000 to Media.jpeg(700, 45)))
        val inRange = RootStreamCarver(rootService).scanRange(ranged.path, 5000, 10000)
        assertEquals(listOf(6000L to 700L), inRange.map { it.embeddedOffset to it.embeddedLength })
    }

    @Test
    fun rootFreelistScannerCarvesOnlyTheFreePages() = runBlocking {
        val db = file("private.db", sqlite(6, mapOf(3 to (0 to listOf(4))), 3 * 1024 + 100 to Media.jpeg(600, 46), 4 * 1024 + 100 to Media.jpeg(600, 47)))
        val carved = RootSQLiteFreelistScanner(rootService).scan(db.path, db.length())
        assertEquals(listOf(3L * 1024 + 100), carved.map { it.embeddedOffset })
    }
}
