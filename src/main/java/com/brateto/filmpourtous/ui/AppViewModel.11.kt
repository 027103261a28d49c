package com.brateto.filmpourtous.ui

import com.brateto.filmpourtous.data.Api
import com.brateto.filmpourtous.data.Store
import com.brateto.filmpourtous.telemetry.Telemetry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class AppViewModel(
    private val store: Store,
    internal val api: Api,
    internal val telemetry: Telemetry,
    private val scope: CoroutineScope,
    private val onDevice: String,
) {
    companion object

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
                request.items?.firstOrNull { it.id == itemId }?.let { ri ->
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

}
