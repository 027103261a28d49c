/*
 * Tests the desktop player over a video that may be only partly on disk. The first test calls
 * GrowingMedia's protected read and seek callbacks through reflection, against a Store whose
 * LocalItem says how many leading bytes are usable. The others render DesktopPlayer in a Compose
 * UI test over a film that ffmpeg makes, found on the PATH. They check the position saved on close
 * and that the time label moves again after a seek drag.
 */
package com.brateto.filmpourtous

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.brateto.filmpourtous.data.LocalItem
import com.brateto.filmpourtous.data.Store
import com.brateto.filmpourtous.platform.LocalHost
import com.brateto.filmpourtous.player.DesktopPlayer
import com.brateto.filmpourtous.player.GrowingMedia
import java.io.File
import java.nio.file.Files
import kotlin.concurrent.thread
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** VLC calls GrowingMedia's callbacks, which are protected: the test calls them the same way. */
private fun GrowingMedia.call(name: String, vararg args: Any): Any =
    javaClass.declaredMethods.first { it.name == name }.apply { isAccessible = true }.invoke(this, *args)

/** Playing while the file grows, and leaving the player. */
class PlayerTest {
    /** A 10 s film (index first, so that its start plays alone) made by ffmpeg as item [id]. */
    private fun Harness.film(id: String): File = host.store.videoFile(id).also { file ->
        val made = ProcessBuilder("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi", "-i",
            "testsrc2=duration=10:size=320x180:rate=25", "-c:v", "libx264", "-pix_fmt", "yuv420p",
            "-movflags", "+faststart", "-f", "mp4", file.absolutePath).inheritIO().start().waitFor()
        // A non-zero exit code from ffmpeg fails the test here rather than later inside the
        // player.
        assertEquals(0, made)
    }

    @Test
    fun growingMediaReadsTheContiguousPrefixAndWaitsForMore() = runBlocking {
        // A temp directory of its own keeps this store apart from the harness's app folder.
        val store = Store(Files.createTempDirectory("play").toFile())
        val bytes = Random(3).nextBytes(1000)
        store.videoFile("i").writeBytes(bytes)
        // Only 400 of the 1000 bytes on disk count as arrived.
        store.update("i") { LocalItem("i", "r", "Film", sizeBytes = 1000, contiguousBytes = 400) }
        val media = GrowingMedia(store, "i")
        assertTrue(media.call("onOpen") as Boolean)
        val buf = ByteArray(1000)
        // A read stops at the contiguous prefix, 400 bytes, even though both the buffer and the
        // file hold 1000.
        assertEquals(400, media.call("onRead", buf, 1000))
        assertTrue(buf.copyOf(400).contentEquals(bytes.copyOf(400)))
        // A seek past the prefix (600 > 400) is refused, and one inside it (300) is accepted.
        assertEquals(false, media.call("onSeek", 600L))
        assertEquals(true, media.call("onSeek", 300L))
        // From 300 only 100 bytes remain before the end of the prefix at 400.
        assertEquals(100, media.call("onRead", buf, 1000))

        // At the end of what has arrived, the read waits until the rest is there.
        var got: Any = -2
        // The read at 400 blocks, so it runs on its own thread while the test watches the waiting
        // flag.
        val reader = thread { got = media.call("onRead", buf, 1000) }
        waitUntil(what = "waiting") { media.waiting }
        store.update("i") { it?.copy(contiguousBytes = 1000, complete = true) }
        reader.join(5_000)
        // Once the item reports all 1000 bytes, the blocked read returns the 600 bytes from 400 to
        // the end.
        assertEquals(600, got)
        assertFalse(media.waiting)
        // At the end of a complete item a read returns 0.
        assertEquals(0, media.call("onRead", buf, 1000))
        // After closing, a seek still succeeds but every read returns -1.
        media.closed = true
        assertEquals(true, media.call("onSeek", 0L))
        assertEquals(-1, media.call("onRead", buf, 1000))
    }

    @Test
    fun closingSavesWhereThePlayerWas() = Harness().use { h ->
        val file = h.film("v1")
        runBlocking {
            // The item is complete with all its bytes, so nothing holds playback back.
            h.host.store.update("v1") { LocalItem("v1", "r1", "Film", sizeBytes = file.length(), contiguousBytes = file.length(), complete = true) }
        }
        var closedAt = -1
        runComposeUiTest {
            setContent {
                CompositionLocalProvider(LocalHost provides h.host) { DesktopPlayer("v1", true, { null }) { closedAt = it } }
            }
            // About two seconds of playback, so the saved position should lie between 1 ms and 9 s
            // of the 10 s film.
            Thread.sleep(2_000)
            onNodeWithContentDescription("Fermer le lecteur").performClick()
            waitForIdle()
        }
        val saved = h.host.store.items.value["v1"]!!
        assertTrue(saved.positionMs in 1..9_000, "position ${saved.positionMs}")
        // The close callback gets a percentage from 0 to 100, and watchedMax stores the same share
        // as a fraction: 20 becomes 0.2.
        assertTrue(closedAt in 0..100)
        assertEquals(closedAt / 100f, saved.watchedMax)
    }

    @Test
    fun aDragOnTheBarGoesOnWhileTheFileGrows() = Harness().use { h ->
        val size = h.film("v2").length()
        // Only 80 % of the file is contiguous at first, so the drag happens while data is still
        // missing.
        runBlocking { h.host.store.update("v2") { LocalItem("v2", "r2", "Film", sizeBytes = size, contiguousBytes = size * 8 / 10) } }
        runComposeUiTest {
            setContent {
                CompositionLocalProvider(LocalHost provides h.host) { DesktopPlayer("v2", true, { null }) {} }
            }
            // The label is the text holding "/ 0:10", the elapsed time over the film's 10 s total.
            fun label() = onAllNodesWithText("/ 0:10", substring = true).fetchSemanticsNodes()
                .firstOrNull()?.config?.get(SemanticsProperties.Text)?.first()?.text
            waitUntil(timeoutMillis = 15_000) { label() != null }
            onRoot().performMouseInput { moveTo(center) }
            // The bar stands right above the row of buttons, 16 dp in from each side.
            val y = onNodeWithText("−10 s").fetchSemanticsNode().boundsInRoot.top - 14 * density.density
            // x0 is the 16 dp margin in pixels, and w is the bar's width between the two margins.
            val x0 = 16 * density.density
            val w = onRoot().fetchSemanticsNode().size.width - 2 * x0
            // A pressed drag from 10 % of the bar to 30 %.
            onRoot().performMouseInput { moveTo(Offset(x0 + w * 0.1f, y)); press(); moveTo(Offset(x0 + w * 0.3f, y)) }
            // A chunk arrives mid-drag.
            runBlocking { h.host.store.update("v2") { it?.copy(contiguousBytes = size * 9 / 10) } }
            // Lets the player recompose with the larger prefix before the drag goes on.
            waitForIdle()
            // The release at 50 % lies inside the 90 % that is now contiguous.
            onRoot().performMouseInput { moveTo(Offset(x0 + w * 0.5f, y)); release() }
            // After the drag, the time shown follows playback again.
            val at = label()
            // The test fails if the label stays frozen for 5 s after the release.
            waitUntil(timeoutMillis = 5_000) { label().let { it != null && it != at } }
        }
    }
}
