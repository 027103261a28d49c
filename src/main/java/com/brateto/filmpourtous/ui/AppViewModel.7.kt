package com.brateto.filmpourtous.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.brateto.filmpourtous.data.Detail
import com.brateto.filmpourtous.data.RemoteRequest
import com.brateto.filmpourtous.data.Store
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class AppViewModel(private val store: Store, private val scope: CoroutineScope) {

    // detail
    var detail by mutableStateOf<Detail?>(null)
    var season by mutableStateOf<Int?>(1)

    // episodes the user has unchecked, keyed by "<id>-<season>-<episode>"
    private val unchecked: SnapshotStateMap<String, Boolean> = mutableStateMapOf()

    private val detailCache = mutableMapOf<String, Detail>()

    var requests: List<RemoteRequest> by mutableStateOf(emptyList())

    fun pickSeason(n: Int) {
        season = n
        // Shows a cached detail for the new season at once, before the reload finishes.
        detail?.let { d -> detailCache[cacheKey(d.kind, d.id, n)]?.let { detail = it } }
        scope.launch { reloadDetail(reset = true) }
    }

    /**
     * Keys include the current season, so unchecked state is kept per season.
     */
    fun key(e: Int) = "${detail?.id}-$season-$e"

    fun chosen(): List<Int> =
        detail?.season?.episodes?.map { it.n }?.filter { unchecked[key(it)] != true } ?: emptyList()

    fun toggleEpisode(n: Int) { unchecked[key(n)] = !(unchecked[key(n)] ?: false) }

    fun toggleAll() {
        val eps = detail?.season?.episodes ?: return
        // If every episode is already unchecked, this checks them all; otherwise it unchecks them
        // all.
        val all = eps.all { unchecked[key(it.n)] == true }
        for (e in eps) unchecked[key(e.n)] = !all
    }

    fun existing(): RemoteRequest? {
        val d = detail ?: return null
        return requests.firstOrNull {
            // Failed requests are ignored, and tv requests must also match the current season.
            it.tmdb_id == d.id && it.kind == d.kind && it.status != "failed"
                    && (d.kind == "movie" || it.season == season)
        }
    }

    fun promise(): Pair<Int, Int>? {
        val d = detail ?: return null
        val est = if (d.kind == "tv") d.season?.estimate else d.estimate
        est ?: return null
        val eps = d.season?.episodes ?: emptyList()
        val ch = chosen()
        // Per-episode share times the chosen count, divided first: 10000 bytes, 4 episodes and 2
        // chosen gives 5000. With none chosen it still counts one episode.
        val needed = if (d.kind == "tv") est.bytes / maxOf(1, eps.size) * maxOf(1, ch.size) else est.bytes
        val runtime = if (d.kind == "tv") eps.firstOrNull { it.n == ch.firstOrNull() }?.runtime else d.runtime
        val play = Eta.playMin(est, est.first_item_bytes, runtime, store.rates, d.kind == "tv")
        val ready = Eta.readyMin(est, needed, store.rates)
        return play to ready
    }

    private fun bytesNeeded(d: Detail): Long {
        val est = if (d.kind == "tv") d.season?.estimate else d.estimate
        est ?: return 0
        return if (d.kind == "tv")
            est.bytes / maxOf(1, d.season?.episodes?.size ?: 1) * chosen().size
        else est.bytes
    }

}
