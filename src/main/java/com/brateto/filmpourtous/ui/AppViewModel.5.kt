package com.brateto.filmpourtous.ui

import android.app.Application
import com.brateto.filmpourtous.data.LocalItem
import com.brateto.filmpourtous.data.RemoteItem
import com.brateto.filmpourtous.data.RemoteRequest
import com.brateto.filmpourtous.data.Store
import com.brateto.filmpourtous.telemetry.Telemetry
import kotlinx.coroutines.delay

class AppViewModel(app: Application) {
    private val store = Store(app)
    private val telemetry = Telemetry(app)

    // Set while the server is unreachable; the poll loop then keeps retrying refreshAll().
    private var stale = false

    fun showError(text: String, retry: (() -> Unit)? = null) {
        error = text; errorRetry = retry
    }

    private var lastDetailTry = 0L
    private var lastAttempt = 0L
    private var retryDelay = 3000L
    private val rates: MutableMap<String, Pair<Long, Long>> = HashMap()  // id → (time, contiguousBytes)

    private var lastFlush = 0L
    private var lastRateSaved = 0L

    // Local items the server does not list (and that were not removed) are
    // appended as finished requests, one per request id.
    fun downloads(items: Map<String, LocalItem>): List<RemoteRequest> {
        val known = requests.flatMap { r -> r.items.map { it.id } }.toSet()
        val orphans = items.values
            .filter { it.itemId !in known && it.requestId !in store.removed }
            .groupBy { it.requestId }
            .map { (rid, local) ->
                val sorted = local.sortedBy { it.label }
                RemoteRequest(
                    id = rid, mediaType = if (sorted.size == 1 && sorted[0].label.isEmpty()) "movie" else "tv",
                    tmdbId = 0, title = sorted[0].title, status = "done",
                    items = sorted.map { i -> RemoteItem(
                        id = i.itemId, label = i.label, runtimeMin = i.runtimeMin,
                        status = "ready", sizeBytes = i.sizeBytes, totalBytesEst = i.sizeBytes
                    ) }
                )
            }
        return requests + orphans
    }

    private suspend fun pollLoop() {
        while (true) {
            val now = System.currentTimeMillis()
            // The server was gone: keep trying without the user touching anything.
            if (online && stale && now - lastAttempt > retryDelay) refreshAll()
            val rBusy = requests.any { it.status == "queued" || it.status == "downloading" } ||
                store.items.value.values.any { !it.complete && !it.expired }
            // While stale, refreshing is left to the refreshAll retry above.
            if (online && rBusy && !stale) refreshRequests()
            val dBusy = detailOpen && detail.let {
                val s = it?.season?.status ?: it?.status
                s == "checking" || it?.seasons?.any { s -> s.status == "checking" || s.status == "queued" } == true
            }
            if (online && dBusy) reloadDetail()
            // An open detail that failed to load is retried at most every 10 s.
            if (online && detailOpen && detailFailed && now - lastDetailTry > 10_000) reloadDetail()
            measureRates()
            if (online && now - lastFlush > 30_000) { lastFlush = now; telemetry.flush() }
            // Polls every 3 s while anything is busy or stale, otherwise every 15 s.
            delay(if (rBusy || dBusy || stale) 3000 else 15_000)
        }
    }

    // Average bytes/s over the active, unpaused downloads, smoothed over time.
    private suspend fun measureRates() {
        val now = System.currentTimeMillis()
        val settings = store.settings.value
        var sum = 0.0
        var n = 0
        for (item in store.items.value.values.filter { !it.complete && it.requestId !in settings.paused }) {
            val prev = rates[item.itemId]
            // A newly seen item only records a baseline. Requiring now > time keeps the divisor
            // positive.
            if (prev != null && now > prev.first) {
                // Rate comes from contiguous-byte growth, e.g. 500000 more bytes over 2000 ms
                // gives 250000 B/s. Zero or negative growth is not counted.
                val r = (item.contiguousBytes - prev.second) * 1000.0 / (now - prev.first)
                if (r > 0.0) {
                    sum += r
                    n++
                }
            }
            // The baseline moves on every pass, so each rate covers only the last interval.
            rates[item.itemId] = now to item.contiguousBytes
        }
        // The first measured value is taken as-is. Later ones blend 70/30, e.g. a stored 1000 B/s
        // and a new 2000 B/s give 1300 B/s.
        if (n > 0) phoneRate = if (phoneRate == 0.0) sum else phoneRate * 0.7 + sum * 0.3
        // Nothing left to download: the rate is reset.
        if (n == 0 && store.items.value.values.none { !it.complete }) phoneRate = 0.0
        // Saved at most once a minute, and only when this pass measured a rate.
        if (n > 0 && phoneRate > 0.0 && now - lastRateSaved > 60_000) {
            lastRateSaved = now
            store.addRate(phoneRate)
        }
    }

}
