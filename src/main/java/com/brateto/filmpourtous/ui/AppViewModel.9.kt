package com.brateto.filmpourtous.ui

import com.brateto.filmpourtous.data.Api
import com.brateto.filmpourtous.data.ApiError
import com.brateto.filmpourtous.data.Detail
import com.brateto.filmpourtous.data.Referral
import com.brateto.filmpourtous.data.Store
import com.brateto.filmpourtous.platform.Host
import com.brateto.filmpourtous.telemetry.Telemetry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AppViewModel(
    private val host: Host,
    private val store: Store,
    private val api: Api,
    private val telemetry: Telemetry,
    private val scope: CoroutineScope,
) {
    companion object

    private var asking = false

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
                    val ref = referral
                    snack = "Code accepté : ${ref?.reward ?: 2} tickets en plus quand ton premier film sera arrivé"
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
        scope.launch {
            if (on) store.unsave(d) else store.save(d)
        }
    }
}
