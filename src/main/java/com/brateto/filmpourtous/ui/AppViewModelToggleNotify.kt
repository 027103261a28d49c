package com.brateto.filmpourtous.ui

import com.brateto.filmpourtous.data.Detail

/** Asks the server to notify (or stop notifying) when the title's season [s] lands. */
suspend fun AppViewModel.toggleNotifyWork(on: Boolean, d: Detail, s: Int) {
    // Stored before the server call, so a failed request still leaves the poster.
    if (!on) store.rememberPoster(d.kind, d.id, d.poster)
    // Wait for the server's answer before confirming; offer a retry on failure.
    runCatching {
        // on is the current state: true cancels the request.
        if (on) api.notifyRemove(d.kind, d.id, s)
        else api.notifyAdd(d.kind, d.id, d.title, s)
    }.onFailure {
        // Returning skips telemetry, snack and refresh; the retry runs toggleNotify again.
        return showError("Pas de connexion : réessaie dans un instant") { toggleNotify() }
    }
    val event = if (on) "notify_cancelled" else "notify_requested"
    val status = d.season?.status ?: d.status
    telemetry.track(
        event,
        "title" to d.title,
        "status" to status,
        "season" to s,
    )
    if (!on) snack = (
        // Android gets a push; elsewhere it shows up in Téléchargements.
        if (android) {
            if (d.kind == "tv") "Tu recevras une notification dès qu'elle est là"
            else "Tu recevras une notification dès qu'il est là"
        } else "C'est noté : tu le verras dans Téléchargements dès qu'il est là (filmpourtous ouvert)"
    )
    refreshNotify()
}
