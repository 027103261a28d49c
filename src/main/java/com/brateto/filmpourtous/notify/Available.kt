/*
 * Fetches the alert list only when a token is present, raises one host notification per item that
 * is available but not yet delivered, tracks telemetry for each of them, then acknowledges once if
 * any were sent, and returns the full list either way.
 */
package com.brateto.filmpourtous.notify

import com.brateto.filmpourtous.data.Api
import com.brateto.filmpourtous.data.NotifyItem
import com.brateto.filmpourtous.data.Store
import com.brateto.filmpourtous.platform.Host
import com.brateto.filmpourtous.telemetry.Telemetry

/**
 * Flux « Mes alertes » : récupère la liste, notifie chaque nouveauté disponible puis acquitte.
 * Retourne la liste complète.
 */
suspend fun deliverAvailable(
    host: Host,
    store: Store,
    api: Api,
    telemetry: Telemetry,
): List<NotifyItem> {
    if (store.token == null) return emptyList()
    val items = api.notifyList().items
    val toDeliver = items.filter { it.available && !it.delivered }
    for (n in toDeliver) {
        // A failing notification is swallowed, so telemetry and the acknowledgement still run for
        // the rest.
        runCatching { host.notifyAvailable(n.kind, n.id, n.season, n.title) }
        telemetry.track(
            "notify_delivered",
            "title" to n.title, "kind" to n.kind, "season" to n.season,
        )
    }
    if (toDeliver.isNotEmpty()) runCatching { api.notifyAck() }
    return items
}
