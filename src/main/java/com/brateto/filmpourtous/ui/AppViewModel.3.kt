package com.brateto.filmpourtous.ui

import com.brateto.filmpourtous.data.Api
import com.brateto.filmpourtous.data.ApiError
import com.brateto.filmpourtous.data.Me
import com.brateto.filmpourtous.data.Store
import com.brateto.filmpourtous.platform.Host
import com.brateto.filmpourtous.telemetry.Telemetry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch

class AppViewModel(private val host: Host) {
    private val store = Store(host.storage)
    private val api = Api(store, host.versionName)
    private val telemetry = Telemetry(store, api)

    /** Coroutine scope kept alive for the VM's whole lifetime. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var refreshing: Job? = null

    /** true while any part is down: drives the exponential-backoff retry. */
    var stale: Boolean = false
        private set

    /**
     * The end of each refresh keeps this between 10_000 and 60_000 ms.
     */
    private var retryDelay = 10_000L
    private var lastAttempt = 0L

    /**
     * Launch a refresh of the data.
     *
     * A refresh already in progress (refreshing active) swallows the call
     * instead of launching a second one in parallel.
     */
    fun refreshAll() {
        // A finished or never-started job lets a new refresh through; only a running one blocks.
        if (refreshing?.isActive == true) return
        // Stamped only when a refresh actually starts, not on swallowed calls.
        lastAttempt = System.currentTimeMillis()
        refreshing = scope.launch {
            val sessionOk = ensureDevice()

            // 4 parts fetched in parallel.
            val ok = listOf(
                async { loadPart1() }, async { loadPart2() },
                async { loadPart3() }, async { loadPart4() },
            ).awaitAll()

            // No session: everything counts as stale
            stale = if (!sessionOk) true else !ok.all { it }

            // Extras: independent of the 4 parts above, fire-and-forget.
            if (sessionOk) scope.launch { refreshExtras() }

            // Backoff doubles on each stale refresh and caps at 60 s: 10 s → 20 s → 40 s → 60 s →
            // 60 s. A refresh with every part up resets it to 10 s.
            retryDelay = if (stale) minOf(retryDelay * 2, 60_000L)
                         else 10_000L
            // Everything is back up: flush the pending telemetry events.
            if (!stale) telemetry.flush()
        }
    }

    /** Keeps the Store and the displayed `tickets` in sync. Suspend, since
     * store.setTickets is. */
    private suspend fun setTickets(n: Int) { tickets = n; store.setTickets(n) }

    /** Device + session bootstrap: a token is needed to call the API.
     *
     *  - No token: register() obtains it and sets the tickets.
     *  - Token present: meUpdate() (account + update check in one call).
     *    A 401 triggers a re-register whose response gives the account;
     *    a 404/405 falls back to `me()`.
     * Returns true if a session was established; false otherwise.
     */
    private suspend fun ensureDevice(): Boolean {
        // Read once and reused by the re-register on 401.
        val info = host.deviceInfo()

        // First registration.
        if (store.token == null) {
            // Any register failure leaves the store untouched and reports no session.
            val reg = runCatching { api.register(info) }.getOrNull() ?: return false
            store.setDevice(reg.device_id, reg.token)
            setTickets(reg.tickets)
            if (reg.recovered) telemetry.track("device_recovered")
            return true
        }

        // Token present: meUpdate() (account + update in one call).
        val me = runCatching {
            try {
                api.meUpdate(info)
            } catch (e: ApiError) {
                if (e.code == 401) {
                    // Expired/revoked token: re-register (response carries the
                    // fresh token) and take the account from it.
                    val reg = api.register(info)
                    store.setDevice(reg.device_id, reg.token)
                    // Tickets come from the register response here, so the setTickets below covers
                    // all three paths.
                    Me(reg.device_id, reg.tickets)
                } else if (e.code in listOf(404, 405)) {
                    // server without POST support: GET fallback
                    api.me()
                } else throw e
            }
        }.getOrNull() ?: return false
        setTickets(me.tickets)

        // The update is offered only if it is newer than the installed build and is not the
        // dismissed version. Otherwise takeIf sets update to null, replacing any earlier offer.
        update = me.update?.takeIf { it.version_code > host.versionCode && it.version_code != store.dismissedUpdate }
        return true
    }

    companion object
}
