/*
 * Runs the download flow end to end against the in-process server that Harness starts. Each test
 * starts a film through the view model, polls the store's item map while the Downloader fetches
 * chunks, then acts through the view model (pause, resume, cancel, remove) and checks store,
 * settings and messages. Actions go through onUi because the view model changes its state on the
 * Swing thread, and every check polls with waitUntil. The slow harness lets a test act before the
 * 1 300 000-byte video is complete.
 */
package com.brateto.filmpourtous

import com.brateto.filmpourtous.data.RemoteRequest
import com.brateto.filmpourtous.download.Downloads
import com.brateto.filmpourtous.ui.Sheet
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The Téléchargements tab's actions, and the Downloader's rules, against a slow stub. */
class DownloadsTest {
    /**
     * Registration must be done first, since starting spends a ticket. The detail must read
     * "available", or the server refuses the start with 409. Returns the server's request for this
     * film, found by tmdb_id.
     */
    private fun Harness.startFilm(id: Int = 101): RemoteRequest {
        waitUntil(what = "registration") { vm.tickets != null }
        onUi { vm.openTitle("movie", id, null, "film", "test") }
        waitUntil(what = "detail") { vm.detail?.id == id && vm.detail?.status == "available" }
        onUi { vm.start() }
        waitUntil(what = "request") { vm.requests.any { it.tmdb_id == id } }
        return vm.requests.first { it.tmdb_id == id }
    }

    /**
     * At 300 000 bytes per second the test video needs about 4.3 s, long enough to pause or cancel
     * mid-download.
     */
    private fun slow() = Harness(configure = { it.copy(bytesPerSecond = 300_000) })

    @Test
    fun pauseResumeAndMobileData() = slow().use { h ->
        val r = h.startFilm()
        val itemId = r.items.single().id
        // Pausing only after some bytes are in makes sure an item that had started is the one that
        // stops.
        waitUntil(what = "item") { h.host.store.items.value[itemId]?.let { it.contiguousBytes > 0 } == true }
        onUi { h.vm.pause(r) }
        waitUntil(what = "paused") { h.vm.isPaused(r) }
        // A paused request's item is not eligible even on an unmetered network, and its stopped
        // reason says so.
        assertFalse(Downloads.eligible(h.host.store, h.host.store.items.value[itemId]!!, false))
        assertEquals("Téléchargement en pause", h.vm.stoppedReason(itemId))
        assertFalse(h.host.downloading())

        onUi { h.vm.resume(r) }
        waitUntil(what = "done") { h.host.store.items.value[itemId]?.complete == true }
        // Allowing mobile data adds the request id to settings.allowMetered, so the check polls
        // until it appears.
        onUi { h.vm.useMobileData(r) }
        waitUntil(what = "allowed") { r.id in h.vm.settings.allowMetered }
    }

    @Test
    fun cancelGivesTheTicketBackUnlessWatched() = slow().use { h ->
        val r = h.startFilm()
        // Starting spends one of the three tickets given at registration, so 2 means the server
        // has counted it.
        waitUntil(what = "tickets") { h.vm.tickets == 2 }
        onUi { h.vm.askCancel(r) }
        assertEquals(Sheet.Cancel, h.vm.sheet)
        // No playback position is stored yet, so the item counts as unwatched and the ticket is
        // refundable.
        assertTrue(h.vm.refundable(r))
        onUi { h.vm.confirmCancel() }
        // The server refunds only when cancel is sent with watched = false, which brings the count
        // back to 3.
        waitUntil(what = "refund") { h.vm.snack == "Annulé · ticket rendu" && h.vm.tickets == 3 }
        // The cancelled request is hidden by the server and its local item is dropped, so the same
        // film can be started again below.
        waitUntil(what = "gone") { h.vm.requests.isEmpty() && h.host.store.items.value.isEmpty() }

        val w = h.startFilm(id = 101)
        val itemId = w.items.single().id
        waitUntil(what = "item") { h.host.store.items.value[itemId] != null }
        // A stored position of 12 s makes the item count as watched.
        runBlocking { h.host.store.update(itemId) { it?.copy(positionMs = 12_000) } }
        assertFalse(h.vm.refundable(w))
        onUi { h.vm.askCancel(w); h.vm.confirmCancel() }
        waitUntil(what = "no refund") { h.vm.snack == "Annulé" }
        // No refund: the count stays at the 2 left after the second start.
        assertEquals(2, h.vm.tickets)
    }

    /**
     * With the default rate of 0, the server has every byte ready at once, so the download
     * finishes quickly.
     */
    @Test
    fun aFinishedRequestIsRemoved() = Harness().use { h ->
        val r = h.startFilm()
        val itemId = r.items.single().id
        waitUntil(what = "done") { h.host.store.items.value[itemId]?.complete == true }
        onUi { h.vm.remove(r) }
        // Hidden at once, and the mark is cleared once the server has hidden it too.
        waitUntil(what = "removed") { h.vm.requests.isEmpty() && h.vm.downloads(h.host.store.items.value).isEmpty() }
        waitUntil(what = "hidden") { h.host.store.removed.isEmpty() }
        // Removing also deletes the video file from disk.
        assertFalse(h.host.store.videoFile(itemId).exists())
    }

    @Test
    fun chunksLandAtTheirPlaceAndTheServerCanExpireAnItem() = Harness(configure = { it.copy(bytesPerSecond = 200_000) }).use { h ->
        val r = h.startFilm()
        val itemId = r.items.single().id
        // Mid-way the file holds exactly the contiguous prefix the store reports.
        waitUntil(what = "part") { h.host.store.items.value[itemId]?.let { it.contiguousBytes in 1 until it.sizeBytes } == true }
        val part = h.host.store.items.value[itemId]!!
        // Chunks are 256 KiB, so an unfinished contiguous prefix ends on a chunk boundary. For
        // example, 3 chunks give 786 432 bytes.
        assertEquals(0L, part.contiguousBytes % part.chunkBytes)
        // Only the prefix is compared, because bytes past it may still be missing or belong to
        // later chunks.
        val head = h.host.store.videoFile(itemId).readBytes().copyOf(part.contiguousBytes.toInt())
        assertTrue(head.contentEquals(h.video.readBytes().copyOf(part.contiguousBytes.toInt())))

        // Cancelled elsewhere: the server answers 410 and the item is marked expired.
        runBlocking { h.host.api.cancel(r.id, watched = true) }
        // Cancelling with watched = true marks the request cancelled, so its next manifest or
        // chunk request gets 410.
        waitUntil(what = "expired") { h.host.store.items.value[itemId]?.expired == true }
        assertEquals("Le fichier a expiré sur le serveur", h.vm.stoppedReason(itemId))
    }
}
