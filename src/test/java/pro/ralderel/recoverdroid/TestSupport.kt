package pro.ralderel.recoverdroid

import android.content.DialogInterface
import android.os.Environment
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.random.Random
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import pro.ralderel.recoverdroid.model.RecoveredFile

/** Image and document bytes with their real start and end markers around seeded lowercase filler. */
object Media {
    private fun filler(size: Int, seed: Int) = Random(seed).let { r -> ByteArray(size) { ('a' + r.nextInt(26)).code.toByte() } }

    fun jpeg(size: Int, seed: Int) = byteArrayOf(-1, -40, -1, -32) + filler(size - 6, seed) + byteArrayOf(-1, -39)

    fun png(size: Int, seed: Int) = byteArrayOf(-119, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A) + filler(size - 16, seed) +
        "IEND".toByteArray() + byteArrayOf(-82, 0x42, 0x60, -126)

    fun pdf(size: Int, seed: Int) = "%PDF-1.4".toByteArray() + filler(size - 13, seed) + "%%EOF".toByteArray()

    fun webp(size: Int, seed: Int) = "RIFF".toByteArray() +
        ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(size - 8).array() + "WEBP".toByteArray() + filler(size - 12, seed)

    /** Filler of the given size with each part written at its offset. */
    fun container(size: Int, vararg parts: Pair<Int, ByteArray>): ByteArray {
        val bytes = filler(size, size)
        for ((offset, part) in parts) part.copyInto(bytes, offset)
        return bytes
    }
}

fun sharedFile(relative: String, bytes: ByteArray): File =
    File(Environment.getExternalStorageDirectory(), relative).apply { parentFile!!.mkdirs(); writeBytes(bytes) }

/** Opens the screen and waits for its root check (stubs/su is on the tests' PATH). */
fun launchMain(controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java)): MainActivity =
    controller.setup().get().also { activity ->
        waitUntil("the root check") { !activity.binding.textRoot.text.endsWith("…") }
    }

/** Runs the main looper until the condition holds; the scans work on real background threads. */
fun waitUntil(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 60_000
    while (!condition()) {
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

fun MainActivity.click(view: View) {
    view.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Starts a scan with the given switches, answers the ROOT question, and waits for the scan to end. */
fun MainActivity.scan(deepCarve: Boolean = false, includeExisting: Boolean = false, acceptRoot: Boolean = false) {
    binding.switchDeepCarve.isChecked = deepCarve
    binding.switchIncludeExisting.isChecked = includeExisting
    click(binding.buttonScan)
    waitUntil("the scan") {
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }
            ?.getButton(if (acceptRoot) DialogInterface.BUTTON_POSITIVE else DialogInterface.BUTTON_NEGATIVE)?.performClick()
        binding.buttonScan.isEnabled
    }
}

fun MainActivity.recoveredBytes(file: RecoveredFile) = File(recovery.getRecoveryDirectory(), file.displayName).readBytes()

/**
 * A SQLite file of 1024-byte pages: its header, a freelist whose trunks map each trunk page to its
 * next trunk and its leaves, and parts written at their offsets.
 */
fun sqlite(pages: Int, trunks: Map<Int, Pair<Int, List<Int>>>, vararg parts: Pair<Int, ByteArray>): ByteArray {
    val bytes = Media.container(pages * 1024, *parts)
    fun u32(offset: Int, value: Int) = ByteBuffer.wrap(bytes, offset, 4).putInt(value)
    "SQLite format 3\u0000".toByteArray().copyInto(bytes)
    ByteBuffer.wrap(bytes, 16, 2).putShort(1024)
    u32(32, trunks.keys.firstOrNull() ?: 0)
    u32(36, trunks.values.sumOf { it.second.size + 1 })
    for ((trunk, links) in trunks) {
        val offset = (trunk - 1) * 1024
        u32(offset, links.first)
        u32(offset + 4, links.second.size)
        links.second.forEachIndexed { index, leaf -> u32(offset + 8 + index * 4, leaf) }
    }
    return bytes
}
