package com.brateto.filmpourtous.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.brateto.filmpourtous.data.Api
import com.brateto.filmpourtous.data.Card
import com.brateto.filmpourtous.data.Detail
import com.brateto.filmpourtous.data.Home
import com.brateto.filmpourtous.data.Requests
import com.brateto.filmpourtous.data.Store
import com.brateto.filmpourtous.platform.Host
import com.brateto.filmpourtous.telemetry.Telemetry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.io.File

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
    var season by mutableStateOf<Card?>(null)
    var trailer by mutableStateOf<LiveTrailer?>(null)
    val unchecked = mutableStateMapOf<String, Boolean>()
    /**
     * tickets is read from the store once here, and only this class can replace it.
     */
    var tickets by mutableStateOf(store.tickets)
        private set
    var requests by mutableStateOf<List<RemoteRequest>>(emptyList())
    var notify by mutableStateOf<List<Card>>(emptyList())
    var online by mutableStateOf(true)
    var metered by mutableStateOf(false)

    var sheet by mutableStateOf<Card?>(null)
    var cancelTarget by mutableStateOf<RemoteRequest?>(null)
    var snack by mutableStateOf<String?>(null)
    var snackTarget by mutableStateOf(Tab.Downloads)
    var snackAction by mutableStateOf<String?>(null)
    var playing by mutableStateOf<PlayingVideo?>(null)
    var error by mutableStateOf<String?>(null)
    var errorRetry by mutableStateOf<(() -> Unit)?>(null)
    var update by mutableStateOf<com.brateto.filmpourtous.platform.SideloadUpdate?>(null)
    var updateProgress by mutableStateOf<UpdateProg?>(null)
    var updateReady by mutableStateOf(false)
    var spaceNeeded by mutableStateOf(0L)
    var settings by mutableStateOf(store.settings.value)
        private set
    var referral by mutableStateOf<String?>(null)
    var inviteCode by mutableStateOf("")
    var inviteError by mutableStateOf<String?>(null)
    var inviteBusy by mutableStateOf(false)
    var saved by mutableStateOf(store.saved.value)
        private set
    var spaceFree by mutableStateOf(0L)

    /**
     * Any platform value other than exactly "android" gets the computer wording below.
     */
    internal val android = host.platform == "android"
    private val onDevice = if (android) "sur le téléphone" else "sur l'ordinateur"
    private val fromDevice = if (android) "du téléphone" else "de l'ordinateur"
    private val yourDevice = if (android) "ton téléphone" else "ton ordinateur"
    private val spaceTip = if (android) "Libère de la place (vidéos WhatsApp, applis inutilisées)"
    else "Libère de la place sur le disque (corbeille, dossier Téléchargements)"

    private var searchJob: Job? = null
    private var starting = false
    private val detailCache = mutableMapOf<String, Detail>()
    private val searchCache = mutableMapOf<String, Pair<Long, List<Card>>>()
    private val rates = mutableMapOf<String, Pair<Long, Long>>()
    var phoneRate by mutableStateOf(0.0)
    private var lastRateSaved = 0L
    private var lastFlush = 0L
    private var stale = true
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
        // settings and saved have private setters, and these collectors are their only writers, so
        // they follow the store's flows.
        scope.launch { store.settings.collect { settings = it } }
        scope.launch { store.saved.collect { saved = it } }
        scope.launch {
            telemetry.track("app_opened", "cold_start" to true, "home_cached" to homeLoaded)
        }
        // This runs after both caches are read, so the screen starts from cached data rather than
        // empty state.
        refreshAll()
        scope.launch { pollLoop() }
    }
}
