package com.brateto.filmpourtous.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.brateto.filmpourtous.data.AppUpdate
import com.brateto.filmpourtous.data.Detail
import com.brateto.filmpourtous.data.Home
import com.brateto.filmpourtous.data.NotifyItem
import com.brateto.filmpourtous.data.Referral
import com.brateto.filmpourtous.data.RemoteRequest
import com.brateto.filmpourtous.data.SavedTitle
import com.brateto.filmpourtous.data.Settings
import com.brateto.filmpourtous.platform.Host

/**
 * Holds the screen state; each field is Compose state, so a write recomposes whatever reads it.
 */
class AppViewModel(private val host: Host) {
    var searchFailed by mutableStateOf(false)
    var home by mutableStateOf(Home())
    var homeLoaded by mutableStateOf(false)
    private var stale = false
    private var lastAttempt = 0L
    var homeFailed by mutableStateOf(false)
    var detail by mutableStateOf<Detail?>(null)
    var detailFailed by mutableStateOf(false)
    var season by mutableStateOf<Int?>(null)
    var trailer by mutableStateOf<String?>(null)
    val unchecked = mutableStateMapOf<String, Boolean>()
    var tickets by mutableStateOf<Int?>(null)
    var requests by mutableStateOf<List<RemoteRequest>>(emptyList())
    var notify by mutableStateOf<List<NotifyItem>>(emptyList())
    var online by mutableStateOf(false)
    var metered by mutableStateOf(false)
    var sheet by mutableStateOf<Sheet?>(null)
    var cancelTarget by mutableStateOf<RemoteRequest?>(null)
    var snack by mutableStateOf<String?>(null)
    var snackTarget by mutableStateOf<Tab?>(null)
    var snackAction by mutableStateOf<Pair<String, () -> Unit>?>(null)
    var playing by mutableStateOf<String?>(null)
    var error by mutableStateOf<String?>(null)
    var errorRetry by mutableStateOf<(() -> Unit)?>(null)
    var update by mutableStateOf<AppUpdate?>(null)
    var updateProgress by mutableStateOf<Float?>(null)
    var updateReady by mutableStateOf(false)
    var spaceNeeded by mutableStateOf(0L)
    var settings by mutableStateOf(Settings())

    init {
        watchNetwork()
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

    var referral by mutableStateOf<Referral?>(null)
    var inviteCode by mutableStateOf("")
    var inviteError by mutableStateOf<String?>(null)
    var inviteBusy by mutableStateOf(false)

    var saved by mutableStateOf<List<SavedTitle>>(emptyList())
    var spaceFree by mutableStateOf(-1L)
    val onDevice: String = STR.onDevice
    val fromDevice: String = STR.fromDevice
    val yourDevice: String = STR.yourDevice
    val spaceTip: String = STR.spaceTip
    var phoneRate by mutableStateOf(0.0)

}
