package com.brateto.filmpourtous.ui

import com.brateto.filmpourtous.data.Api
import com.brateto.filmpourtous.data.Card
import com.brateto.filmpourtous.data.Detail
import com.brateto.filmpourtous.telemetry.Telemetry
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// This file shows one part of the AppViewModel class: the search, the opening of a title,
// and the loading and retrying of its detail sheet. The other parts of the class hold the
// remaining members, including those listed below that this part uses:
//   var tab: Tab
//   var detailOpen: Boolean
//   var query: String
//   var results: List<Card>
//   var searching: Boolean
//   var searchFailed: Boolean
//   var detail: Detail?
//   var detailFailed: Boolean
//   var season: Int?
//   fun showError(text: String, retry: (() -> Unit)?)
class AppViewModel(
    private val api: Api,
    private val telemetry: Telemetry,
    private val scope: CoroutineScope,
) {

    // --- Recherche ---
    private var searchJob: Job? = null
    private val searchCache = HashMap<String, Pair<Long, List<Card>>>()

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
    private val detailCache = HashMap<String, Detail>()
    private var lastDetailTry = 0L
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
}
