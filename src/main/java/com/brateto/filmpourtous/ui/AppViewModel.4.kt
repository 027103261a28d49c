package com.brateto.filmpourtous.ui

import com.brateto.filmpourtous.data.Api
import com.brateto.filmpourtous.data.ApiError
import com.brateto.filmpourtous.data.Home
import com.brateto.filmpourtous.data.LocalItem
import com.brateto.filmpourtous.data.RemoteRequest
import com.brateto.filmpourtous.data.Requests
import com.brateto.filmpourtous.data.Store
import com.brateto.filmpourtous.download.Downloads
import com.brateto.filmpourtous.notify.deliverAvailable
import com.brateto.filmpourtous.platform.Host
import com.brateto.filmpourtous.telemetry.Telemetry

class AppViewModel(
    private val host: Host,
    private val store: Store,
    internal val api: Api,
    internal val telemetry: Telemetry,
) {

    // ── refresh ────────────────────────────────────────────────────
    suspend fun refreshHome(): Boolean {
        val raw = runCatching { api.homeRaw() }.getOrNull()
        // Set even on failure, so the screen can tell "failed" from "not loaded yet".
        homeLoaded = true; homeFailed = raw == null
        if (raw == null) return false                 // fetch failed → keep current content
        // A body that fails to decode still counts as a successful fetch, but it is neither shown
        // nor cached.
        runCatching { api.json.decodeFromString(Home.serializer(), raw) }.getOrNull()?.let {
            home = it; store.saveHome(raw)
        }
        return true
    }

    suspend fun refreshNotify(): Boolean {
        val fresh = runCatching { deliverAvailable(host, store, api, telemetry) }.getOrNull()
            ?: return false                           // fetch failed → keep current notifications
        notify = fresh
        return true
    }

    /**
     * Also hides requests whose hide call has not reached the server yet.
     */
    private fun List<RemoteRequest>.filterHidden() = filterNot { it.id in store.removed }

    suspend fun refreshRequests(): Boolean {
        // send pending hides; drop each one on success or 404
        for (id in store.removed) {
            // Hides go out before the fetch so the new list already reflects them; a 404 means the
            // server no longer has the request, while any other failure keeps the id for a later
            // retry.
            runCatching { api.hide(id) }.onSuccess { store.clearRemoved(id) }
                .onFailure { if ((it as? ApiError)?.code == 404) store.clearRemoved(id) }
        }
        val raw = runCatching { api.requestsRaw() }.getOrNull()
            ?: return false                           // fetch failed → keep current state
        val parsed = runCatching { api.json.decodeFromString(Requests.serializer(), raw) }.getOrNull()
            ?: return false
        // Cached only after it parses, so the stored copy always decodes.
        store.saveRequests(raw)
        requests = parsed.requests.filterHidden(); setTickets(parsed.tickets)
        // Add new downloadable items to the store; mark local items expired once the server expires them.
        for (req in requests) for ((pos, it) in req.items.withIndex()) {
            val existing = store.items.value[it.id]
            if (existing == null && it.chunks > 0 && !it.expired)
                // New local entry; size falls back to 0
                store.update(it.id) { _ -> LocalItem(it.id, req.id, req.title, it.label, it.runtime_min, it.size_bytes ?: 0, position = pos) }
            // Completed downloads stay usable even after the server expires them.
            if (existing != null && it.expired && !existing.complete && !existing.expired)
                store.update(it.id) { it?.copy(expired = true) }
        }
        if (Downloads.anyEligible(store, host.metered())) host.startDownloads()
        return true
    }

    companion object
}
