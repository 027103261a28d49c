package com.brateto.filmpourtous.ui

import com.brateto.filmpourtous.data.Api
import com.brateto.filmpourtous.data.ApiError
import com.brateto.filmpourtous.data.Detail
import com.brateto.filmpourtous.data.NotifyItem
import com.brateto.filmpourtous.data.Store
import com.brateto.filmpourtous.platform.Host
import com.brateto.filmpourtous.telemetry.Telemetry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class AppViewModel(
    private val host: Host,
    val store: Store,
    private val api: Api,
    private val telemetry: Telemetry,
    private val scope: CoroutineScope,
) {
    private var starting = false

    companion object

    // ── Tickets ───────────────────────────────────────────────────────────────

    /** Start the download — the promise rides along as params. */
    fun start() {
        val d = detail ?: return
        // An unknown ticket count is treated as one, so it doesn't block.
        if ((tickets ?: 1) < 1) {
            sheet = Sheet.NoTickets
            scope.launch { telemetry.track("tickets_empty_seen", "title" to d.title) }
            return
        }
        // Space guard before the request, with ~300 MB headroom. freeBytes() is
        // device-wide, so we subtract the remaining bytes of our own in-flight
        // copies.
        val pendingOwn = store.items.value.values
            .filter { !it.complete && !it.expired }
            .sumOf { maxOf(it.sizeBytes - it.contiguousBytes, 0L) }
        // Our own unfinished, unexpired copies will still claim their remaining bytes, so those
        // come off the device-wide free space. With 2 GiB free and 500 MiB still to arrive, 1.5
        // GiB counts as free.
        val binarySafeFree = store.freeBytes() - pendingOwn
        val estNeeded = bytesNeeded(d)
        // A need of zero or less skips the guard. The 300 MiB headroom is 314,572,800 bytes, so a
        // 1.3 GiB title against 1.5 GiB free shows NoSpace.
        if (estNeeded > 0L && estNeeded + 300L * 1_048_576 > binarySafeFree) {
            spaceNeeded = estNeeded
            // This is clamped so the sheet never shows a negative free amount.
            spaceFree = maxOf(binarySafeFree - 300L * 1_048_576, 0L)
            sheet = Sheet.NoSpace
            scope.launch {
                telemetry.track(
                    "no_space_seen",
                    "title" to d.title,
                    "need_mb" to estNeeded / 1_048_576,
                    "free_mb" to binarySafeFree / 1_048_576,
                )
            }
            return
        }
        // The guard sits after the sheet checks, so those sheets still appear while a request is
        // in flight.
        if (starting) return
        starting = true
        val promise = promise()
        scope.launch {
            val result = runCatching {
                // Films send season 0. Shows default to season 1 when none is chosen.
                val s = if (d.kind == "tv") season ?: 1 else 0
                val eps = if (d.kind == "tv") chosen() else emptyList()
                api.request(d.kind, d.id, s, eps, promise?.first, promise?.second)
            }
            result.onSuccess { resp ->
                // Wi-Fi only on a metered network: the download waits for Wi-Fi.
                val wifiPending = metered && store.settings.value.wifiOnly
                telemetry.track(
                    "request_started",
                    "title" to d.title,
                    "kind" to d.kind,
                    "items" to resp.items.size,
                    "tickets_left" to ((tickets ?: 1) - 1),
                    "promised_play_min" to promise?.first,
                    "promised_ready_min" to promise?.second,
                    "metered" to metered,
                    "wifi_only" to store.settings.value.wifiOnly,
                )
                snack = if (wifiPending) "En attente du Wi-Fi" else "Téléchargement lancé"
                refreshRequests()
            }
            result.onFailure { e ->
                if (e is ApiError && e.code == 402) {
                    sheet = Sheet.NoTickets
                } else if (e is ApiError && e.code == 409) {
                    // The title changed state: reload the detail, no retry offered.
                    showError("Ce titre vient de changer d'état : on revérifie.")
                    reloadDetail()
                } else {
                    // The retry reruns the whole start, ticket and space checks included.
                    showError("Le téléchargement n'a pas pu démarrer : vérifie ta connexion.") { start() }
                }
            }
            // The flag resets after success or failure, because runCatching captures the request's
            // exception.
            starting = false
        }
    }

    // ── Notify me ─────────────────────────────────────────────────────────────

    fun isNotified(d: Detail): Boolean {
        val s = if (d.kind == "tv") season ?: 1 else 0
        return notify.any { it.kind == d.kind && it.id == d.id && it.season == s }
    }

    fun toggleNotify() {
        val d = detail ?: return
        val s = if (d.kind == "tv") season ?: 1 else 0
        // The state is captured before launching, so the rollback reverses the tap that was made.
        val was = isNotified(d)
        scope.launch {
            try {
                if (was) {
                    store.removeNotify(d.kind, d.id, s)
                    api.notifyRemove(d.kind, d.id, s)
                } else {
                    store.addNotify(
                        NotifyItem(d.kind, d.id, s, d.title, d.rating, host.currentTimeMillis() / 1000)
                    )
                    api.notifyAdd(d.kind, d.id, s, d.title)
                }
            } catch (_: Throwable) {
                // undo the optimistic state
                if (was) store.addNotify(NotifyItem(d.kind, d.id, s, d.title, d.rating))
                else store.removeNotify(d.kind, d.id, s)
                snack = "Action impossible — ta connexion a-t-elle coupé ?"
                hapticWarn()
            }
        }
    }

    suspend fun refreshReferral(): Boolean =
        runCatching { api.referral() }.onSuccess { referral = it }.isSuccess

    private fun codeFromClipboard(): String? {
        val clip = runCatching { host.readClipboard() }.getOrNull() ?: return null
        // The \b rejects a seventh alphanumeric character, so only exact six-character codes
        // match.
        val match = Regex("""/i/([A-Za-z0-9]{6})\b""").find(clip)
        return match?.groupValues?.get(1)?.uppercase()
    }

}
