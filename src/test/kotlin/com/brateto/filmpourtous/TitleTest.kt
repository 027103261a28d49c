/*
 * Tests the title sheet through the view model: choosing episodes and seasons of a series, and the
 * notify toggle on an airing season. It also covers search and detail loading while the server is
 * stopped. Each test first waits for the 3 registration tickets, since the server answers
 * unregistered calls with 401.
 */
package com.brateto.filmpourtous

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** The title sheet: seasons, episodes, the promise, and the search behind it. */
class TitleTest {
    @Test
    fun seasonsEpisodesAndPromise() = Harness().use { h ->
        val vm = h.vm
        waitUntil(what = "registration") { vm.tickets == 3 }
        onUi { vm.openTitle("tv", 201, null, "Brigade du Nord", "test") }
        waitUntil(what = "season 1") { vm.detail?.season?.n == 1 && vm.season == 1 }
        // All episodes of season 1 are chosen by default.
        assertEquals(listOf(1, 2, 3), vm.chosen())
        val all = assertNotNull(vm.promise())

        onUi { vm.toggleEpisode(2) }
        assertEquals(listOf(1, 3), vm.chosen())
        // Dropping an episode must not raise the promise's second value.
        assertTrue(vm.promise()!!.second <= all.second)
        onUi { vm.toggleAll() }
        assertEquals(emptyList(), vm.chosen())
        onUi { vm.toggleAll() }
        assertEquals(listOf(1, 2, 3), vm.chosen())

        onUi { vm.pickSeason(2) }
        waitUntil(what = "season 2") { vm.detail?.season?.n == 2 }
        assertEquals(2, vm.season)
        // A checking season turns available after the stub's delay, through the poll loop.
        waitUntil(what = "season 2 available") { vm.detail?.season?.status == "available" }

        onUi { vm.pickSeason(3) }
        waitUntil(what = "season 3") { vm.detail?.season?.airing == true }
        assertFalse(vm.isNotified(vm.detail!!))
        onUi { vm.toggleNotify() }
        waitUntil(what = "notified") { vm.isNotified(vm.detail!!) }
        // Only season 3 is in the notify list.
        assertEquals(listOf(3), vm.notify.map { it.season })
    }

    @Test
    fun searchIgnoresAccentsCachesAndRetries() = Harness().use { h ->
        val vm = h.vm
        waitUntil(what = "registration") { vm.tickets == 3 }
        onUi { vm.onQuery("etoiles") }
        waitUntil(what = "results") { vm.results.map { it.id } == listOf(102) }

        // With the server gone, a new query fails; a cached one still shows its results.
        h.stub.stop()
        onUi { vm.onQuery("hiver") }
        waitUntil(what = "failure") { vm.searchFailed && !vm.searching }
        onUi { vm.onQuery("etoiles") }
        // The cached query shows its results at once and clears the failure flag.
        assertEquals(listOf(102), vm.results.map { it.id })
        assertFalse(vm.searchFailed)
        onUi { vm.onQuery("hiver"); vm.retrySearch() }
        // Retrying starts a new search, even though it will fail again.
        assertTrue(vm.searching)
    }

    @Test
    fun aFailedDetailIsRetriedOnRequest() = Harness().use { h ->
        val vm = h.vm
        waitUntil(what = "registration") { vm.tickets == 3 }
        h.stub.stop()
        onUi { vm.openTitle("movie", 101, null, "Le Bossu de Paris", "test") }
        waitUntil(what = "failed") { vm.detailFailed }
        onUi { vm.retryDetail() }
        waitUntil(what = "error") { vm.error == "Pas de connexion : la fiche n'a pas pu se charger" }
        // A retry with the server down ends in this error with a retry action attached.
        assertTrue(vm.errorRetry != null)
    }
}
