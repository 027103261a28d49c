package com.brateto.filmpourtous.ui

import com.brateto.filmpourtous.data.Api
import com.brateto.filmpourtous.data.ApiError
import com.brateto.filmpourtous.data.RemoteRequest
import com.brateto.filmpourtous.data.Store
import com.brateto.filmpourtous.platform.Host
import com.brateto.filmpourtous.telemetry.Telemetry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

class AppViewModel(
    val host: Host,
    val store: Store,
) {
    private val api = Api(store.baseUrl())
    private val telemetry = Telemetry(api, store)
    /**
     * SupervisorJob keeps one failed launch from cancelling the others, and state changes stay on
     * the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val android = host.platform == "android"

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
            snack = "Message copié : colle-le dans WhatsApp ou un e-mail"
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
            val file = File(dir, "fpt-${u.version_code}." + if (host.platform == "android") "apk" else "zip")
            // An update already downloaded for this version is reused
            val ok = runCatching {
                if (!file.exists()) withContext(Dispatchers.IO) {
                    // Progress is a fraction, so 5 MB of 20 MB shows 0.25; it becomes null when
                    // either count is unknown.
                    api.downloadUpdate(u.url, u.sha256, file) { done, total ->
                        updateProgress = if (done == null || total == null) null else done.toFloat() / total
                    }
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
            if (store.getShareAskAt() == 0L) store.setShareAskAt(System.currentTimeMillis() + 72_000_000L)
        }
    }

    companion object
}
