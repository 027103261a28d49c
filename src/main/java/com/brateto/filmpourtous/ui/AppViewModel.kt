package com.brateto.filmpourtous.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.brateto.filmpourtous.data.Api
import com.brateto.filmpourtous.data.ApiError
import com.brateto.filmpourtous.data.AppUpdate
import com.brateto.filmpourtous.data.Card
import com.brateto.filmpourtous.data.Detail
import com.brateto.filmpourtous.data.Home
import com.brateto.filmpourtous.data.LocalItem
import com.brateto.filmpourtous.data.Me
import com.brateto.filmpourtous.data.NotifyItem
import com.brateto.filmpourtous.data.Referral
import com.brateto.filmpourtous.data.RemoteItem
import com.brateto.filmpourtous.data.RemoteRequest
import com.brateto.filmpourtous.data.Requests
import com.brateto.filmpourtous.data.SavedTitle
import com.brateto.filmpourtous.data.Settings
import com.brateto.filmpourtous.data.Store
import com.brateto.filmpourtous.download.Downloads
import com.brateto.filmpourtous.notify.deliverAvailable
import com.brateto.filmpourtous.platform.Host
import com.brateto.filmpourtous.telemetry.Telemetry
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppViewModel(
    val host: Host,
    val store: Store,
    internal val api: Api,
    internal val telemetry: Telemetry,
    private val scope: CoroutineScope,
) {

    var tab by mutableStateOf(Tab.Home)
    var detailOpen by mutableStateOf(false)

    var query by mutableStateOf("")
    var results by mutableStateOf<List<Card>>(emptyList())
    var searching by mutableStateOf(false)
    var searchFailed by mutableStateOf(false)
    var home by mutableStateOf(Home())
    var homeLoaded by mutableStateOf(false)
    var homeFailed by mutableStateOf(false)

    var detail by mutableStateOf<Detail?>(null)
    var detailFailed by mutableStateOf(false)
    var season by mutableStateOf<Int?>(null)
    var trailer by mutableStateOf<String?>(null)
    val unchecked = mutableStateMapOf<String, Boolean>()
    /**
     * tickets is read from the store once here, and only this class can replace it.
     */
    var tickets by mutableStateOf(store.tickets)
        private set
    var requests by mutableStateOf<List<RemoteRequest>>(emptyList())
    var notify by mutableStateOf<List<NotifyItem>>(emptyList())
    var online by mutableStateOf(true)
    var metered by mutableStateOf(false)

    var sheet by mutableStateOf<Sheet?>(null)
    var cancelTarget by mutableStateOf<RemoteRequest?>(null)
    var snack by mutableStateOf<String?>(null)
    var snackTarget by mutableStateOf<Tab?>(Tab.Downloads)
    var snackAction by mutableStateOf<Pair<String, () -> Unit>?>(null)
    var playing by mutableStateOf<String?>(null)
    var error by mutableStateOf<String?>(null)
    var errorRetry by mutableStateOf<(() -> Unit)?>(null)
    var update by mutableStateOf<AppUpdate?>(null)
    var updateProgress by mutableStateOf<Float?>(null)
    var updateReady by mutableStateOf(false)
    var spaceNeeded by mutableStateOf(0L)
    var settings by mutableStateOf(store.settings.value)
        internal set
    var referral by mutableStateOf<Referral?>(null)
    var inviteCode by mutableStateOf("")
    var inviteError by mutableStateOf<String?>(null)
    var inviteBusy by mutableStateOf(false)
    var saved by mutableStateOf(store.saved.value)
        internal set
    var spaceFree by mutableStateOf(0L)

    /**
     * Any platform value other than exactly "android" gets the computer wording below.
     */
    internal val android = host.platform == "android"
    val onDevice = if (android) "sur le téléphone" else "sur l'ordinateur"
    val fromDevice = if (android) "du téléphone" else "de l'ordinateur"
    val yourDevice = if (android) "ton téléphone" else "ton ordinateur"
    val spaceTip = if (android) "Libère de la place (vidéos WhatsApp, applis inutilisées)"
    else "Libère de la place sur le disque (corbeille, dossier Téléchargements)"

    private var searchJob: Job? = null
    private var starting = false
    private val detailCache = mutableMapOf<String, Detail>()
    private val searchCache = mutableMapOf<String, Pair<Long, List<Card>>>()
    private val rates = mutableMapOf<String, Pair<Long, Long>>()
    var phoneRate by mutableStateOf(0.0)
    private var lastRateSaved = 0L
    private var lastFlush = 0L
    /** true while any part is down: drives the exponential-backoff retry. */
    var stale: Boolean = true
        private set
    /**
     * The end of each refresh keeps this between 10_000 and 60_000 ms.
     */
    private var retryDelay = 10_000L
    private var lastAttempt = 0L
    private var lastDetailTry = 0L
    private var refreshing: Job? = null
    private var asking = false

    companion object {
        const val PC_COPIED = "Message copié : colle-le dans WhatsApp ou un e-mail"

        // Réserve d'espace disque : 300 Mo.
        const val RESERVE = 300L * 1024 * 1024
    }

    init {
        // A cached home that fails to decode is ignored. home stays empty and homeLoaded stays
        // false.
        store.cachedHome()?.let { text ->
            runCatching { api.json.decodeFromString(Home.serializer(), text) }
                .onSuccess {
                    home = it
                    homeLoaded = true
                }
        }
        // Cached requests go through visible() like any other list, so the startup view uses the
        // same filter.
        store.cachedRequests()?.let { text ->
            runCatching { api.json.decodeFromString(Requests.serializer(), text) }
                .onSuccess { requests = visible(it.requests) }
        }
        watchNetwork()
        // Supprime les installateurs de mise à jour illisibles ou déjà dépassés par la version installée.
        File(host.storageDir, "updates").listFiles()?.forEach { f ->
            val code = f.name.removePrefix("fpt-").substringBefore('.').toIntOrNull()
            // Names that give no number, such as files without the "fpt-" prefix, are deleted too.
            // "fpt-42.apk" is kept only while the installed versionCode is below 42.
            if (code == null || code <= host.versionCode) {
                f.delete()
            }
        }
        // settings and saved have internal setters, and these collectors are their only writers, so
        // they follow the store's flows.
        scope.launch { store.settings.collect(SettingsCollector(this@AppViewModel)) }
        scope.launch { store.saved.collect(SavedCollector(this@AppViewModel)) }
        scope.launch {
            telemetry.track("app_opened", "cold_start" to true, "home_cached" to homeLoaded)
        }
        // This runs after both caches are read, so the screen starts from cached data rather than
        // empty state.
        refreshAll()
        scope.launch { pollLoop() }
    }

    private fun watchNetwork() {
        // Seeds metered at construction instead of waiting for the first callback.
        metered = host.metered()
        host.watchNetwork { on, m ->
            val was = online
            online = on
            metered = m
            if (on && !was) refreshAll()
        }
    }

    /** Re-pulls when the content is stale or the last attempt is more than 30 seconds old. */
    fun onForeground() {
        // Strictly more than 30 000 ms: with lastAttempt at 10 000 and now at 45 000, the 35 000
        // gap refreshes, but a gap of exactly 30 000 does not. lastAttempt starts at 0, so the
        // first call passes the time check.
        if (stale || System.currentTimeMillis() - lastAttempt > 30000L) refreshAll()
    }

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
                async { loadHome() }, async { loadRequests() },
                async { loadNotify() }, async { loadReferral() },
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

    fun showError(text: String, retry: (() -> Unit)? = null) {
        error = text; errorRetry = retry
    }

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
                    id = rid, kind = if (sorted.size == 1 && sorted[0].label.isEmpty()) "movie" else "tv",
                    tmdb_id = 0, title = sorted[0].title, status = "done",
                    items = sorted.map { i -> RemoteItem(
                        id = i.itemId, label = i.label, runtime_min = i.runtimeMin,
                        status = "ready", size_bytes = i.sizeBytes, available_bytes = i.sizeBytes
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

    // --- Recherche ---

    fun onQuery(q: String) {
        query = q
        searchJob?.cancel()
        searchFailed = false
        if (q.isBlank()) {
            results = emptyList()
            searching = false
            return
        }

        // Trimmed and lowercased, so " Dune" and "dune" share one cache entry.
        val key = q.trim().lowercase()
        val cached = searchCache[key]
        if (cached != null) {
            results = cached.second
            searching = false
            // A fresh entry ends here. An older one stays on screen while the search below
            // refreshes it.
            if (System.currentTimeMillis() - cached.first < cacheTtl) return
        }

        // The spinner shows only when nothing cached is on screen.
        searching = cached == null
        searchJob = scope.launch {
            // This debounce lets the next keystroke cancel the job before any request is sent.
            delay(250)
            val t0 = System.currentTimeMillis()
            val fresh = try {
                api.search(q)
            } catch (e: CancellationException) {
                // Rethrown so a cancelled search stops here and never overwrites newer results.
                throw e
            } catch (e: Exception) {
                null
            }
            val ms = System.currentTimeMillis() - t0
            if (fresh != null) {
                results = fresh.results
                // The timestamp is taken when the response arrives, so the TTL runs from then.
                searchCache[key] = System.currentTimeMillis() to fresh.results
            } else if (cached == null) {
                // échec sans cache : on signale l'échec plutôt qu'une simple liste vide
                results = emptyList()
                searchFailed = true
            }
            searching = false
            delay(700) // une nouvelle frappe annule le job avant l'envoi de la télémétrie
            telemetry.track(
                "search",
                "q" to q.trim(),
                "results" to results.size,
                "available" to results.count { it.status == "available" },
                "ms" to ms,
                "failed" to (fresh == null)
            )
        }
    }

    /** Relance la recherche courante en retirant son entrée du cache : sinon la garde
     *  de fraîcheur d'onQuery court-circuiterait et ne relancerait pas l'appel. */
    fun retrySearch() {
        val key = query.trim().lowercase()
        searchCache.remove(key)
        onQuery(query)
    }

    // --- Fiche ---
    /** Durée de vie du cache de recherche : au-delà, on réinterroge en fond. */
    private val cacheTtl = 5 * 60_000L
    /** Clé de cache d'une fiche : type, id et saison (vide si aucune). */
    private fun cacheKey(kind: String, id: Int, s: Int?) = "$kind-$id-${s ?: ""}"

    fun open(card: Card, from: String, preset: Int? = null) {
        detail = detailCache[cacheKey(card.kind, card.id, preset)]
            ?: detailCache[cacheKey(card.kind, card.id, null)] // sinon la fiche en cache sans saison
            ?: Detail(card.kind, card.id, card.title, card.year, poster = card.poster, status = "loading")
        detailFailed = false
        detailOpen = true
        // Without a preset, the season of the cached sheet is kept.
        season = preset ?: detail?.season?.n
        tab = Tab.Home
        scope.launch {
            val t0 = System.currentTimeMillis()
            reloadDetail(card.kind, card.id)
            telemetry.track(
                "title_opened",
                "title" to card.title,
                "from" to from,
                "status" to (detail?.season?.status ?: detail?.status),
                "ms" to (System.currentTimeMillis() - t0)
            )
        }
    }

    /** Ouvre une fiche par type et id : la saison n'est retenue que pour une série et
     *  si elle est positive. Le titre ne sert qu'à l'affichage en attendant le chargement. */
    fun openTitle(kind: String, id: Int, s: Int?, title: String, from: String) {
        val card = Card(kind, id, title)
        // For example, ("tv", 5, 0) and ("movie", 5, 2) both open with no preset season.
        open(card, from, preset = s?.takeIf { kind == "tv" && it > 0 })
    }

    /**
     * (Re)charge le détail de la fiche donnée, ou à défaut de la fiche courante,
     * et le range dans le cache.
     *
     * Garde d'identité : une réponse dont ce n'est plus la fiche affichée, ou dont la
     * saison a changé pendant l'appel, est jetée.
     */
    suspend fun reloadDetail(kind: String? = null, id: Int? = null, userAsked: Boolean = false) {
        val k = kind ?: detail?.kind ?: return
        val i = id ?: detail?.id ?: return
        // The season is read before the call so the check below can spot a change made meanwhile.
        val s = season
        lastDetailTry = System.currentTimeMillis()
        try {
            val d = api.detail(k, i, season = s)
            if (detail?.id != d.id || detail?.kind != d.kind) return
            if (s != season) return // saison changée pendant l'appel : cette réponse n'est plus la fiche affichée
            detail = d
            detailFailed = false
            // For a series, the season shown follows the one the server returned.
            if (d.kind == "tv") season = d.season?.n
            detailCache[cacheKey(k, i, s)] = d
            // A load without a season is also stored under the no-season key, which open() falls
            // back to.
            if (s == null) detailCache[cacheKey(k, i, null)] = d
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failure is ignored when another title is now shown.
            if (detail?.id != i) return
            // Échec : la fiche n'est marquée en échec que si elle reste incomplète
            // (encore en chargement, ou saison demandée pas encore affichée).
            if (detail?.status == "loading" || (s != detail?.season?.n && k == "tv"))
                detailFailed = true
            // Seul un chargement demandé par l'utilisateur affiche l'erreur.
            if (userAsked) showError("Pas de connexion : la fiche n'a pas pu se charger") {
                // With no arguments, the retry reloads whichever sheet is shown then.
                scope.launch { reloadDetail(userAsked = true) }
            }
        }
    }

    /** Réessai demandé par l'utilisateur : un nouvel échec s'affiche (showError). */
    fun retryDetail() {
        // The failure flag is cleared at once so the sheet leaves its failed state while the retry
        // runs.
        detailFailed = false
        scope.launch { reloadDetail(userAsked = true) }
    }

    fun pickSeason(n: Int) {
        season = n
        // Shows a cached detail for the new season at once, before the reload finishes.
        detail?.let { d -> detailCache[cacheKey(d.kind, d.id, n)]?.let { detail = it } }
        scope.launch { reloadDetail() }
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
        val freeAfterOwn = store.freeBytes() - pendingOwn
        val estNeeded = bytesNeeded(d)
        // A need of zero or less skips the guard. The 300 MiB headroom is 314,572,800 bytes, so a
        // 1.3 GiB title against 1.5 GiB free shows NoSpace.
        if (estNeeded > 0L && estNeeded + RESERVE > freeAfterOwn) {
            spaceNeeded = estNeeded
            // This is clamped so the sheet never shows a negative free amount.
            spaceFree = maxOf(freeAfterOwn - RESERVE, 0L)
            sheet = Sheet.NoSpace
            scope.launch {
                telemetry.track(
                    "no_space_seen",
                    "title" to d.title,
                    "need_mb" to estNeeded / 1_048_576,
                    "free_mb" to freeAfterOwn / 1_048_576,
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
        // The state is captured before launching, so the work acts on the tap that was made.
        val was = isNotified(d)
        scope.launch { toggleNotifyWork(was, d, s) }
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

    // Une seule demande à la fois.
    internal suspend fun askAfterOpen() {
        if (asking) return
        asking = true
        try {
            askAfterHome()
        } finally {
            // Resetting in finally lets a later call try again after a cancelled or failed ask.
            asking = false
        }
    }

    private suspend fun askAfterHome() {
        // Attend que l'accueil soit chargé, puis une petite respiration ;
        // jamais par-dessus un sheet ou une lecture en cours.
        while (!homeLoaded) delay(200)
        delay(1200)
        if (sheet != null || playing != null) return
        val r = referral ?: return
        // Déjà demandé : à la date prévue, on redemande une seule fois.
        if (store.inviteAsked) {
            val at = store.shareAskAt
            if (at > 0 && System.currentTimeMillis() >= at) {
                // The re-ask is cleared before the sheet opens, so it happens only once even if
                // opening is interrupted. Zero or negative means no re-ask is pending.
                store.setShareAskAt(-1L)   // one-shot avant d'ouvrir
                openShareApp("asked_after_pmf")
            }
            return
        }
        // This is marked before the can_claim check, so a user who cannot claim is never shown
        // this first prompt again.
        store.setInviteAsked()
        if (!r.can_claim) return
        // Préremplit le code depuis le presse-papier.
        inviteCode = codeFromClipboard().orEmpty()
        inviteError = null
        sheet = Sheet.Invited
        telemetry.track("invite_claim_shown", "prefilled" to (inviteCode.isNotEmpty()))
    }

    fun claimInvite() {
        val code = inviteCode.trim()
        // Ignores taps while a claim is in flight, so the same code is never sent twice at once.
        if (code.isEmpty() || inviteBusy) return
        inviteBusy = true
        inviteError = null
        scope.launch {
            val r = runCatching { api.claim(code) }
            r.fold(
                onSuccess = {
                    sheet = null
                    snack = "Code accepté : ${referral?.reward ?: 2} tickets en plus quand ton premier film sera arrivé"
                    snackTarget = null
                    telemetry.track("invite_claimed")
                    refreshReferral()
                },
                onFailure = {
                    val e = it as? ApiError
                    inviteError = when (e?.code) {
                        404 -> "Ce code n'existe pas. Vérifie-le avec ton ami."
                        403 -> "C'est ton propre code : il sert à inviter les autres."
                        409 -> "Tu as déjà entré le code d'un ami."
                        410 -> "Le code d'un ami s'entre dans les 7 jours qui suivent l'installation."
                        else -> if (online) "Le serveur n'a pas répondu : réessaie dans un instant." else "Pas de connexion : réessaie dans un instant."
                    }
                    telemetry.track("invite_claim_failed", "code" to e?.code)
                },
            )
            // Runs after either outcome because runCatching turns a thrown error into onFailure.
            inviteBusy = false
        }
    }

    // Accepte le lien (…/i/CODE) ou le code nu.
    fun pasteInvite() {
        val clip = runCatching { host.readClipboard() }.getOrNull() ?: return
        val t = clip.trim()
        // A link takes exactly six alphanumerics after /i/, so "…/i/ab12cd" gives "AB12CD".
        // Otherwise the whole trimmed text must be 4 to 12 alphanumerics. Any other clipboard text
        // leaves the field unchanged.
        val code = Regex("""/i/([A-Za-z0-9]{6})\b""").find(t)?.groupValues?.get(1)
            ?: Regex("""^[A-Za-z0-9]{4,12}$""").find(t)?.value
            ?: return
        inviteCode = code.uppercase()
        inviteError = null
    }

    fun skipInvite() {
        sheet = null
        track("invite_skipped", "typed" to inviteCode.isNotBlank())
    }

    /**
     * Ouvre le sheet de partage et relit le parrainage en arrière-plan.
     */
    fun openShareApp(from: String) {
        sheet = Sheet.ShareApp
        track("invite_opened", "from" to from)
        scope.launch { refreshReferral() }
    }

    fun appShareText(r: Referral): String =
        "Je t'invite sur filmpourtous : les films et séries que tu veux, en français, à télécharger pour les regarder sans internet. Avec mon lien, tu as ${r.reward} tickets en plus : ${r.link}"

    fun shareApp() {
        val r = referral ?: return
        host.share(appShareText(r))
        track("invite_shared", "platform" to host.platform)
    }

    fun copyAppLink() {
        val r = referral ?: return
        host.copy(r.link)
        track("invite_copied", "platform" to host.platform)
    }

    /**
     * Both kind and id must match, since an id alone may repeat across kinds.
     */
    fun isSaved(d: Detail): Boolean = saved.any { it.kind == d.kind && it.id == d.id }

    fun toggleSaved() {
        val d = detail ?: return
        val on = isSaved(d)
        // The state is read before launching, so the toggle acts on what the user saw when
        // tapping.
        scope.launch { toggleSavedWork(on, d) }
    }

    fun cancelNotify(n: NotifyItem) = scope.launch {
        runCatching { api.notifyRemove(n.kind, n.id, n.season) }
            .onFailure { return@launch showError("Pas de connexion : réessaie dans un instant") }
        telemetry.track("notify_cancelled", "title" to n.title)
        refreshNotify()
    }

    fun isPaused(r: RemoteRequest) = r.id in settings.paused
    /**
      * Waits only when Wi-Fi-only is on, the connection is metered and the title has no metered
      * exception.
      */
    fun waitsForWifi(r: RemoteRequest) = settings.wifiOnly && metered && r.id !in settings.allowMetered

    fun pause(r: RemoteRequest) = scope.launch {
        store.updateSettings { it.copy(paused = it.paused + r.id) }
        telemetry.track("download_paused", "title" to r.title, "metered" to metered)
    }

    fun resume(r: RemoteRequest) = scope.launch {
        store.updateSettings { it.copy(paused = it.paused - r.id) }
        // Resuming also clears the low-disk marker, as retryAfterSpace does.
        store.diskShort.value = 0L
        telemetry.track("download_resumed", "title" to r.title, "metered" to metered)
        if (Downloads.anyEligible(store, host.metered())) host.startDownloads()
    }

    /** Resumes this one title on cellular without flipping the Wi-Fi-only setting. */
    fun useMobileData(r: RemoteRequest) = scope.launch {
        // One update both unpauses the title and allows it on metered data.
        store.updateSettings { it.copy(paused = it.paused - r.id, allowMetered = it.allowMetered + r.id) }
        telemetry.track("download_metered_allowed", "title" to r.title)
        // Starts without the eligibility check used by resume.
        host.startDownloads()
    }

    fun setWifiOnly(on: Boolean) = scope.launch {
        store.updateSettings { it.copy(wifiOnly = on) }
        telemetry.track("setting_wifi_only", "on" to on, "metered" to metered)
        if (Downloads.anyEligible(store, host.metered())) host.startDownloads()
    }

    fun retryAfterSpace() {
        // Clears the low-disk marker and restarts downloads if any can run.
        store.diskShort.value = 0L
        if (Downloads.anyEligible(store, host.metered())) host.startDownloads()
    }

    /**
      * Refundable only while no item has been completed, started (positionMs > 0) or watched; items
      * missing from the store count as untouched.
      */
    fun refundable(r: RemoteRequest) =
        r.items.none { ri -> store.items.value[ri.id]?.let { it.complete || it.positionMs > 0 || it.watchedMax > 0 } == true }

    fun askCancel(r: RemoteRequest) { cancelTarget = r; sheet = Sheet.Cancel }


    fun confirmCancel() {
        // Clearing cancelTarget and sheet before the launch makes a second confirm tap return here
        // instead of sending a second cancel.
        val r = cancelTarget ?: return

        sheet = null

        cancelTarget = null

        scope.launch {
            val refundable = refundable(r)

            // Mise en pause pendant l'annulation ; relâchée si la requête n'aboutit pas.
            store.updateSettings {
                it.copy(paused = it.paused + r.id)
            }

            val reply =
                runCatching {
                    api.cancel(r.id, !refundable)
                }.getOrNull()

            // Any exception from api.cancel counts as no reply, so nothing local is removed and
            // the request stays as it was.
            if (reply == null) {
                // Rien n'est parti : on relâche la pause et on propose de réessayer.
                store.updateSettings {
                    it.copy(
                        paused = it.paused - r.id,
                    )
                }
                showError("Pas de connexion : l'annulation n'est pas partie. Réessaie dans un instant.") { askCancel(r) }
                return@launch
            }

            // Items are removed only after the server has confirmed the cancellation.
            r.items.forEach { store.remove(it.id) }

            store.updateSettings {
                it.copy(
                    paused = it.paused - r.id,
                    // Consommé : il est annulé, ce n'est plus le même envoi.
                    allowMetered = it.allowMetered - r.id,
                )
            }

            setTickets(reply.tickets)

            telemetry.track(
                "download_cancelled",
                "title" to r.title,
                "refunded" to reply.refunded,
                "metered" to metered,
            )

            snack =
                if (reply.refunded) {
                    "Annulé · ticket rendu"
                } else {
                    "Annulé"
                }

            refreshRequests()
        }
    }

    fun play(itemId: String) {
        val item = store.items.value[itemId] ?: return

        playing = itemId

        scope.launch {
            telemetry.track(
                "playback_started",
                "title" to item.title,
                "item" to item.label,
                "offline" to item.complete,
                "downloaded" to item.contiguousBytes * 100 / kotlin.math.max(1L, item.sizeBytes),
                "online" to online,
            )
        }
    }

    fun stoppedReason(itemId: String): String? {
        val item = store.items.value[itemId] ?: return null

        if (item.complete) return null

        val request = requests.firstOrNull { it.id == item.requestId }

        // The first matching cause wins, so having no connection hides every other reason.
        return when {
            !online -> "Pas de connexion"

            item.expired -> "Le fichier a expiré sur le serveur"

            store.diskShort.value > 0 -> "Plus de place $onDevice"

            request?.let { isPaused(it) } == true -> "Téléchargement en pause"

            request?.let { waitsForWifi(it) } == true -> "En attente du Wi-Fi"

            request != null ->
                request.items.firstOrNull { it.id == itemId }?.let { ri ->
                    if (ri.available_bytes <= item.contiguousBytes) {
                        null
                    } else {
                        // Durée estimée du prochain morceau (16 Mio par défaut) au débit actuel.
                        "La suite arrive d'ici " +
                            secondsLabel(
                                ((item.chunkBytes.takeIf { it > 0L } ?: 16777216L) / Eta.liveRate(phoneRate, store.rates)).toInt(),
                            )
                    }
                }

            else -> null
        }
    }

    fun closePlayer(pct: Int) {
        // Read before playing is cleared, so the event and the 70 % mark still know which item
        // closed.
        val id = playing

        val item = id?.let { store.items.value[it] }

        playing = null

        scope.launch {
            telemetry.track(
                "playback_closed",
                "title" to item?.title,
                "item" to item?.label,
                "watched_pct" to pct,
            )

            if (id != null && pct >= 70) {
                store.addWatched70(id)
            }

            // Le sondage ne s'ouvre qu'une fois, après au moins deux visionnages à 70 %.
            if (!store.pmfAsked && store.watched70.size >= 2) {
                // Marked as asked before the sheet opens, so it cannot open twice.
                store.setPmfAsked()
                sheet = Sheet.Ellis
                telemetry.track("pmf_shown")
            } else if (id != null && pct >= 70 && sheet == null) {
                snack = "Tu as aimé ? Invite un ami : +${referral?.reward ?: 2} tickets chacun"
                snackAction = "Inviter" to { openShareApp("after_watch") }
            }
        }
    }

    fun remove(req: RemoteRequest) = scope.launch {
        // The request is marked and hidden locally before the network call, so it disappears at
        // once even if the server is unreachable.
        store.markRemoved(req.id)
        requests = visible(requests)
        req.items.forEach { store.remove(it.id) }
        // The local "removed" mark is cleared once the server has hidden the request, or no longer knows it
        runCatching { api.hide(req.id) }.onSuccess { store.clearRemoved(req.id) }
            .onFailure { if ((it as? ApiError)?.code == 404) store.clearRemoved(req.id) }
        telemetry.track("download_removed", "title" to req.title, "status" to req.status)
        refreshRequests()
    }

    /**
     * Falls back to the API base URL when there is no referral link.
     */
    fun shareText(title: String): String = "Regarde « $title » sur filmpourtous : ${referral?.link ?: api.base}"

    fun share(title: String) {
        host.share(shareText(title))
        // Outside Android the message is copied to the clipboard instead of opening a share sheet
        if (!android) {
            snack = PC_COPIED
            snackTarget = null
        }
    }

    fun openUpdate() {
        val u = update ?: return
        // A non-null progress means a download is already running, so a second tap does nothing.
        if (updateProgress != null) return
        updateProgress = 0f
        track("update_opened", "version" to u.version_name)
        scope.launch {
            val dir = File(host.storageDir, "updates").apply { mkdirs() }
            val file = File(dir, "fpt-${u.version_code}." + if (android) "apk" else "zip")
            // An update already downloaded for this version is reused
            val ok = runCatching {
                if (!file.exists()) withContext(Dispatchers.IO) {
                    // Progress is a fraction, so 5 MB of 20 MB shows 0.25.
                    AppUpdateDownloader(this@AppViewModel, file, u).download()
                }
            }.isSuccess
            // Progress is cleared before any outcome, so the retry in showError can pass the guard
            // above.
            updateProgress = null
            if (!ok) return@launch showError(
                "La mise à jour n'a pas pu se télécharger : vérifie ta connexion.",
            ) { openUpdate() }
            track("update_downloaded", "version" to u.version_name)
            // An exception while installing counts the same as a refused install.
            val installed = runCatching { host.installUpdate(file) }.getOrDefault(false)
            if (android && !installed) {
                // Installing needs the permission to install apps from this source
                snack = "Autorise filmpourtous à installer des applis, puis touche « Mettre à jour » à nouveau"
            } else if (installed && !android) {
                // On desktop the new version is used after a restart
                updateReady = true
            } else if (!installed) showError(
                "La mise à jour n'a pas pu s'installer. Réessaie plus tard.",
            ) { openUpdate() }
        }
    }

    fun restartForUpdate() {
        track("update_restart", "version" to update?.version_name)
        if (!host.restartApp()) {
            showError("Ferme puis rouvre filmpourtous pour passer à la nouvelle version.")
        }
    }

    fun dismissUpdate() {
        val u = update ?: return
        // Clearing update first hides it immediately, while the dismissed version code is stored
        // in the background.
        update = null
        scope.launch { store.dismissUpdate(u.version_code) }
    }

    fun track(name: String, vararg props: Pair<String, Any?>) = scope.launch { telemetry.track(name, *props) }

    // Answer to the satisfaction survey, null when it was skipped
    fun ellis(answer: String?) {
        sheet = null
        track(if (answer == null) "pmf_skipped" else "pmf_answer", "answer" to answer)
        if (answer != null) snack = "Merci !"
        // Disappointed users are asked to share 20 hours later, unless a date is already set
        if (answer == "Très déçu" || answer == "Un peu déçu") scope.launch {
            // 72,000,000 ms is 20 h; a stored 0 means no date is set yet.
            if (store.shareAskAt == 0L) store.setShareAskAt(System.currentTimeMillis() + 72_000_000L)
        }
    }

    /** The requests the user has not removed (see filterHidden). */
    private fun visible(list: List<RemoteRequest>) = list.filterHidden()

    private suspend fun loadHome() = RefreshHomePart(this).run()
    private suspend fun loadRequests() = RefreshRequestsPart(this).run()
    private suspend fun loadNotify() = RefreshNotifyPart(this).run()
    private suspend fun loadReferral() = RefreshReferralPart(this).run()

    /** Reloads the open detail quietly, then the after-open invite check. */
    private suspend fun refreshExtras() {
        ReloadDetailRefresh(this).run()
        AfterOpenRefresh(this).run()
    }
}
