package pro.ralderel.recoverdroid

import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pro.ralderel.recoverdroid.model.OriginKind
import pro.ralderel.recoverdroid.service.SQLiteFreelistScanner

@RunWith(RobolectricTestRunner::class)
class WhatsAppSentScanTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val sentPath = "Android/media/com.whatsapp/WhatsApp/Media/WhatsApp Images/Sent/IMG-20240101-WA0001.jpg"

    @Test
    fun deepScanListsAPhotoFromAFreePageOfADatabaseThatNamesWhatsAppSent() {
        val jpeg = Media.jpeg(800, 20)
        val freePage = mapOf(3 to (0 to listOf(4)))
        sharedFile("WhatsApp/Databases/msgstore.db", sqlite(6, freePage, 200 to sentPath.toByteArray(), 3 * 1024 + 16 to jpeg))
        sharedFile("Other/notes.db", sqlite(6, freePage, 3 * 1024 + 16 to Media.jpeg(800, 21)))
        val activity = launchMain()

        activity.scan(deepCarve = true)
        val sent = activity.allResults.single { it.originKind == OriginKind.WHATSAPP_SENT_PROBABLE }
        assertTrue(sent.sourcePath.endsWith("msgstore.db"))
        assertEquals("Foto", sent.category)
        assertTrue(sent.originEvidence.contains("WhatsApp Images/Sent"))

        sent.isSelected = true
        activity.click(activity.binding.buttonRecover)
        waitUntil("the recovery") { activity.binding.buttonScan.isEnabled }
        assertArrayEquals(jpeg, activity.recoveredBytes(sent))
    }

    @Test
    fun freelistScannerFollowsTrunksAndLeavesAndIgnoresBadLinks() = runBlocking {
        val pageOffsets = (4..6).map { (it - 1) * 1024 + 100 }
        // Trunk 2 lists leaves 4 and 99 (outside the file) and links to trunk 3, which links back to 2.
        val db = sqlite(7, mapOf(2 to (3 to listOf(4, 99)), 3 to (2 to listOf(5))),
            *pageOffsets.mapIndexed { index, offset -> offset to Media.jpeg(600, 30 + index) }.toTypedArray())
        val file = File(folder.root, "chat.db").apply { writeBytes(db) }
        val carved = SQLiteFreelistScanner().scan(file.path)
        assertEquals(pageOffsets.take(2).map { it.toLong() }.toSet(), carved.map { it.embeddedOffset }.toSet())

        val notSqlite = File(folder.root, "fake.db").apply { writeBytes(db.copyOf().also { it[0] = 'X'.code.toByte() }) }
        assertEquals(emptyList<Any>(), SQLiteFreelistScanner().scan(notSqlite.path))
    }
}
