package com.brateto.filmpourtous

import com.brateto.filmpourtous.ui.Sheet
import com.brateto.filmpourtous.ui.Tab
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** A new user against the stub: register, home, search, open, download, the file on disk. */
class RoundTripTest {
    @Test
    fun newUserFindsStartsAndDownloadsAFilm() = Harness().use { h ->
        val vm = h.vm
        waitUntil(what = "registration") { vm.tickets == 3 }
        waitUntil(what = "home") { vm.home.films.isNotEmpty() && vm.home.series.isNotEmpty() }

        onUi { vm.onQuery("bossu") }
        waitUntil(what = "search") { vm.results.map { it.title } == listOf("Le Bossu de Paris") }
        onUi { vm.open(vm.results.single(), "search") }
        waitUntil(what = "detail") { vm.detail?.status == "available" }

        onUi { vm.start() }
        waitUntil(what = "request") { vm.requests.size == 1 && vm.tickets == 2 }
        assertEquals("Téléchargement lancé", vm.snack)
        val itemId = vm.requests.single().items.single().id
        waitUntil(what = "download") { h.host.store.items.value[itemId]?.reportedDone == true }
        assertTrue(h.host.store.videoFile(itemId).readBytes().contentEquals(h.video.readBytes()))

        // The events of the session reach the server once everything is up.
        onUi { vm.refreshAll() }
        waitUntil(what = "telemetry") { h.stub.events.any { it["name"].toString() == "\"item_offline_ready\"" } }
    }

    @Test
    fun aSecondStartShowsTheCachedHomeAndKeepsTheDevice() {
        Harness().use { h -> waitUntil(what = "home") { h.vm.home.films.isNotEmpty() } }
        Harness(freshData = false).use { h ->
            // Read from home.json before any answer, then the same device is kept.
            assertTrue(h.vm.homeLoaded && h.vm.home.films.isNotEmpty())
            waitUntil(what = "me") { h.vm.tickets == 3 }
        }
    }

    @Test
    fun startIsGuardedByTicketsAndSpace() = Harness(configure = { it.copy(startTickets = 1) }).use { h ->
        val vm = h.vm
        waitUntil(what = "registration") { vm.tickets == 1 }
        onUi { vm.openTitle("movie", 101, null, "Le Bossu de Paris", "test") }
        waitUntil(what = "detail") { vm.detail?.status == "available" }

        // An unfinished download that already claims more than the disk has leaves no room.
        kotlinx.coroutines.runBlocking {
            h.host.store.update("big") { com.brateto.filmpourtous.data.LocalItem("big", "r0", "Gros", sizeBytes = Long.MAX_VALUE / 2) }
        }
        onUi { vm.start() }
        assertEquals(Sheet.NoSpace, vm.sheet)
        kotlinx.coroutines.runBlocking { h.host.store.remove("big") }

        // The server spent the last ticket elsewhere: its 402 opens the same sheet as an empty count.
        kotlinx.coroutines.runBlocking { h.host.api.request("tv", 202, 1, listOf(1), null, null) }
        onUi { vm.sheet = null; vm.start() }
        waitUntil(what = "402") { vm.sheet == Sheet.NoTickets }
        onUi { vm.refreshAll() }
        waitUntil(what = "tickets") { vm.tickets == 0 }
        onUi { vm.sheet = null; vm.start() }
        assertEquals(Sheet.NoTickets, vm.sheet)
    }

    @Test
    fun aTitleThatChangedStateAnswers409AndIsReloaded() = Harness(configure = { it.copy(checkSeconds = 3600) }).use { h ->
        val vm = h.vm
        waitUntil(what = "registration") { vm.tickets == 3 }
        onUi { vm.openTitle("movie", 102, null, "Les Étoiles d'Août", "test") }
        waitUntil(what = "detail") { vm.detail?.status == "checking" && vm.detail?.queue != null }
        onUi { vm.start() }
        waitUntil(what = "409") { vm.error == "Ce titre vient de changer d'état : on revérifie." }
        assertEquals(3, vm.tickets)
        assertEquals(Tab.Home, vm.tab)
    }
}
