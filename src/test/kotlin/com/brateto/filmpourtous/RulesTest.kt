/*
 * Checks the rules the jobs rest on, without the UI. These cover Downloads.eligible and its counts
 * against a Store's settings, and the Store's persistence, by opening a second Store on the same
 * folder. They also check the Eta arithmetic with fixed numbers and, through a full Harness,
 * whether the host reports a download in progress.
 */
package com.brateto.filmpourtous

import com.brateto.filmpourtous.data.LocalItem
import com.brateto.filmpourtous.data.SavedTitle
import com.brateto.filmpourtous.data.Store
import com.brateto.filmpourtous.download.Downloads
import com.brateto.filmpourtous.ui.Eta
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The rules the jobs rest on: eligibility, the store on disk, the waiting times. */
class RulesTest {
    private val dir = Files.createTempDirectory("store").toFile().apply { deleteOnExit() }
    private val store = Store(dir)
    /**
     * An unfinished 100-byte item of request r1, neither complete nor expired, so only the
     * settings decide its eligibility.
     */
    private val item = LocalItem("i1", "r1", "Film", sizeBytes = 100)

    @Test
    fun eligibilityFollowsPauseRemovalAndMeteredRules() = runBlocking {
        // With wifiOnly on, a metered network blocks the item until its request is allowed.
        store.updateSettings { it.copy(wifiOnly = true) }
        assertTrue(Downloads.eligible(store, item, metered = false))
        assertFalse(Downloads.eligible(store, item, metered = true))
        // The item must be stored before waitingForWifi can count it; it is the one item held back
        // by the metered rule.
        assertEquals(1, run { store.update("i1") { item }; Downloads.waitingForWifi(store, true) })
        store.updateSettings { it.copy(allowMetered = setOf("r1")) }
        assertTrue(Downloads.eligible(store, item, metered = true))

        // Complete or expired items are not eligible, even on an unmetered network.
        assertFalse(Downloads.eligible(store, item.copy(complete = true), false))
        assertFalse(Downloads.eligible(store, item.copy(expired = true), false))
        store.updateSettings { it.copy(paused = setOf("r1")) }
        assertFalse(Downloads.eligible(store, item, false))
        // A paused item is not counted as waiting for wifi, even on a metered network.
        assertEquals(0, Downloads.waitingForWifi(store, true))
        store.updateSettings { it.copy(paused = emptySet()) }
        // Marking r1 removed leaves nothing eligible, even with the pause cleared.
        store.markRemoved("r1")
        assertFalse(Downloads.anyEligible(store, false))
    }

    @Test
    fun theStoreKeepsItsStateAcrossStarts() = runBlocking {
        store.saveTitle(SavedTitle("movie", 1, "A"))
        store.saveTitle(SavedTitle("movie", 2, "B"))
        // Saving title 1 again keeps a single entry in first-saved order, so the ids stay 1 then
        // 2.
        store.saveTitle(SavedTitle("movie", 1, "A"))
        assertEquals(listOf(1, 2), store.saved.value.map { it.id })
        // markNotified returns true only the first time for a key.
        assertTrue(store.markNotified("play-i1"))
        assertFalse(store.markNotified("play-i1"))
        store.setTickets(4)
        store.update("i1") { item }
        store.videoFile("i1").writeText("x")

        // A second Store on the same folder reads back the saved titles, the tickets and the
        // notified keys.
        val again = Store(dir)
        assertEquals(listOf(1, 2), again.saved.value.map { it.id })
        assertEquals(4, again.tickets)
        assertFalse(again.markNotified("play-i1"))
        // remove drops the item and deletes its video file.
        again.remove("i1")
        assertTrue(again.items.value.isEmpty())
        assertFalse(again.videoFile("i1").exists())
    }

    @Test
    fun waitingTimesRoundUpToShownSteps() {
        // With only two samples, safeRate falls back to DEFAULT_RATE.
        assertEquals(Eta.DEFAULT_RATE, Eta.safeRate(listOf(1.0, 2.0)))
        // Of five samples, sorted 1 to 5, the rate kept is 2.0, lowered by 20 %.
        assertEquals(2.0 * 0.8, Eta.safeRate(listOf(5.0, 1.0, 2.0, 4.0, 3.0)))
        // niceUp rounds up to a shown step: 0.2 gives 1, 6.5 gives 8, 1441 gives 1500.
        assertEquals(1, Eta.niceUp(0.2))
        assertEquals(8, Eta.niceUp(6.5))
        assertEquals(1500, Eta.niceUp(1441.0))
        // A twentieth of the file must be there, and the rest must outrun 90 % of the runtime.
        assertEquals(0.0, Eta.playWaitSeconds(1_000_000, 50_000, 100, 1000.0))
        // 50 000 of 1 000 000 bytes is the twentieth needed, so the missing 10 000 bytes at 1000
        // B/s take 10 s.
        assertEquals(10.0, Eta.playWaitSeconds(1_000_000, 40_000, 100, 1000.0))
        // Without a runtime, an episode counts 30 min (1620 s of margin), a film 80.
        assertEquals(3000.0 - 1620, Eta.playWaitSeconds(3_000_000, 0, null, 1000.0, episode = true))
        // For a film, 80 min gives 4320 s of margin, more than the 3000 s download. Only the
        // twentieth then counts: 150 000 bytes at 1000 B/s, 150 s.
        assertEquals(150.0, Eta.playWaitSeconds(3_000_000, 0, null, 1000.0))
        assertEquals(2.0, Eta.serverLeftMin("2020-01-01T00:00:00Z", 5))
        assertEquals(3.0, Eta.serverLeftMin(null, null))
    }

    @Test
    fun closingAsksOnlyWhileSomethingDownloads() = Harness().use { h ->
        runBlocking { h.host.store.update("i1") { item } }
        // An unfinished, unpaused item counts as downloading.
        assertTrue(h.host.downloading())
        runBlocking { h.host.store.updateSettings { it.copy(paused = setOf("r1")) } }
        assertFalse(h.host.downloading())
    }
}
