package pro.ralderel.recoverdroid

import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import pro.ralderel.recoverdroid.model.RecoveredFile
import pro.ralderel.recoverdroid.service.SignatureCarver

class SignatureCarverTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val parts = listOf(1000 to Media.jpeg(600, 1), 5000 to Media.png(300, 2), 9000 to Media.pdf(400, 3), 13000 to Media.webp(500, 4))

    private fun found(items: List<RecoveredFile>) =
        items.map { Triple(it.extension, it.embeddedOffset, it.embeddedLength) }.toSet()

    @Test
    fun scanFileAndScanRangeFindEachFormatAtItsTrueOffsetAndLength() = runBlocking {
        val container = File(folder.root, "blob.dat").apply { writeBytes(Media.container(16000, *parts.toTypedArray())) }
        val expected = setOf(Triple(".jpg", 1000L, 600L), Triple(".png", 5000L, 300L), Triple(".pdf", 9000L, 400L), Triple(".webp", 13000L, 500L))
        val carved = SignatureCarver().scanFile(container.path)
        assertEquals(expected, found(carved))
        assertEquals(setOf("Foto", "Documento"), carved.map { it.category }.toSet())

        // Only hits that start inside the range: the PNG and the PDF, carrying the evidence given.
        val ranged = SignatureCarver().scanRange(container.path, 4096, 8192, 8, "página libre")
        assertEquals(setOf(Triple(".png", 5000L, 300L), Triple(".pdf", 9000L, 400L)), found(ranged))
        assertTrue(ranged.all { it.originEvidence == "página libre" })
    }

    @Test
    fun aContainerWithNoSignatureGivesNothing() = runBlocking {
        val container = File(folder.root, "empty.dat").apply { writeBytes(Media.container(16000)) }
        assertEquals(emptyList<Any>(), SignatureCarver().scanFile(container.path))
    }
}
