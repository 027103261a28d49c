/*
 * Renders the Downloads tab as a single lazy list. The list holds a header item, an empty-state
 * line, one block per request from `vm.downloads`, and then the alert subscriptions. Each request
 * block pairs the server request's items with local items by id from `vm.store.items`. From that
 * pairing it derives the state line, a progress bar per item, whether playback can start, and
 * which actions to offer. Buttons only forward to `AppViewModel` methods, and the view model's
 * state flows back in through recomposition.
 */
package com.brateto.filmpourtous.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.brateto.filmpourtous.data.LocalItem
import com.brateto.filmpourtous.data.RemoteRequest
import kotlin.math.ceil

/** L'onglet Téléchargements : l'en-tête et ses bandeaux, chaque demande, puis « Mes alertes ». */
@Composable
fun DownloadsTab(vm: AppViewModel) {
    // Both flows are collected so the tab recomposes as bytes arrive or the disk-space state
    // changes.
    val items by vm.store.items.collectAsState()
    // Without `by`, this stays a `State` object, and the header reads its value itself.
    val short = vm.store.diskShort.collectAsState()
    val list = vm.downloads(items)
    LazyColumn(
        Modifier.fillMaxSize().padding(horizontal = Dim.s4),
        verticalArrangement = Arrangement.spacedBy(Dim.s3),
    ) {
        // The top spacer and the header share one item, so they scroll together.
        item { Spacer(Modifier.size(Dim.s2)); DownloadsItemContent(vm, list, items, short) }
        if (list.isEmpty()) item {
            Text("Rien pour l'instant : choisis un film dans l'Accueil.", style = Fpt.body)
        }
        // Keying by request id keeps each block tied to its request when the list changes order or
        // length.
        items(list, key = { it.id }) { r -> RequestBlock(vm, r, items) }
        if (vm.notify.isNotEmpty()) {
            item { Text("Mes alertes", style = Fpt.row, modifier = Modifier.padding(top = Dim.s3)) }
            items(vm.notify) { n ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        // A season of 0 or less adds no suffix, so a film alert shows just its
                        // title.
                        Text(n.title + if (n.season > 0) " · saison ${n.season}" else "", style = Fpt.label)
                        Text(if (n.available) "Disponible" else "On te prévient dès qu'il est là", style = Fpt.meta)
                    }
                    Btn("Ne plus prévenir", BtnKind.Soft, size = BtnSize.Compact) { vm.cancelNotify(n) }
                }
            }
        }
        // Extra bottom space lets the last rows scroll clear of the messages drawn over the tab's
        // lower edge.
        item { Spacer(Modifier.size(96.dp)) }
    }
}

/** Ce qu'un panneau « plus de place » propose : réessayer, ou ouvrir le dossier des vidéos. */
@Composable
fun DownloadsStatePanelContent(vm: AppViewModel) {
    ActionRow {
        // Retries the downloads once space has been freed; the second button opens the host's
        // storage folder.
        Btn("Réessayer", BtnKind.Primary, size = BtnSize.Compact) { vm.retryAfterSpace() }
        Btn("Ouvrir le dossier", BtnKind.Soft, size = BtnSize.Compact) { vm.host.openFolder(vm.host.storageDir) }
    }
}

/**
 * One card per request, with a title, a state line, a row for each item, and the action buttons.
 */
@Composable
private fun RequestBlock(vm: AppViewModel, r: RemoteRequest, items: Map<String, LocalItem>) {
    // This list runs parallel to `r.items` by index and holds null where no local copy exists yet.
    val locals = r.items.map { items[it.id] }
    // A request is finished when it has items and each one is complete locally or expired. An
    // item's local expired flag wins, and the server's flag counts only when there is no local
    // item. An empty request never counts as finished.
    val finished = locals.isNotEmpty() && r.items.indices.all { locals[it]?.complete == true || (locals[it]?.expired ?: r.items[it].expired) }
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Fpt.paper2).padding(Dim.s4),
        verticalArrangement = Arrangement.spacedBy(Dim.s2),
    ) {
        // The season suffix appears only for "tv" requests whose season is above 0.
        Text(r.title + (r.season?.takeIf { r.kind == "tv" && it > 0 }?.let { " · saison $it" } ?: ""), style = Fpt.row)
        Text(
            when (r.status) {
                "queued", "downloading" -> {
                    // The server's own play estimate is preferred over the general one. The
                    // remaining minutes are rounded up, so 2.1 shows as 3.
                    val left = Eta.serverLeftMin(r.created_at, r.promised.server_play_min ?: r.promised.play_min)
                    "Le serveur prépare le fichier · encore ${minLabel(ceil(left).toInt())}"
                }
                "failed" -> "Échec : ${r.failure ?: "le fichier n'a pas pu être préparé"}"
                else -> if (finished) "Terminé" else "Prêt sur le serveur"
            },
            style = Fpt.meta,
        )
        for ((i, ri) in r.items.withIndex()) {
            val local = locals[i]
            Column {
                if (ri.label.isNotEmpty()) Text(ri.label, style = Fpt.label)
                if (local != null) {
                    // Clamped to at least 1 so an unknown size of 0 cannot divide by zero below.
                    val size = local.sizeBytes.coerceAtLeast(1)
                    Perforation(local.contiguousBytes.toFloat() / size, Modifier.padding(vertical = Dim.s1))
                    // An incomplete item shows its stop reason if there is one, otherwise a whole
                    // percent from integer math. For example, 512 of 2048 bytes gives 25 %.
                    Text(
                        if (local.complete) "${vm.onDevice.replaceFirstChar { it.uppercase() }} · ${goLabel(local.sizeBytes)}"
                        else vm.stoppedReason(local.itemId) ?: "${local.contiguousBytes * 100 / size} % · ${goLabel(local.sizeBytes)}",
                        style = Fpt.meta,
                    )
                } else if (ri.expired) Text("Le fichier a expiré sur le serveur", style = Fpt.meta)
                // Playback is offered once the item is complete, or once the estimate says the
                // contiguous bytes already cover playing through at the live download rate.
                val canPlay = local != null && (local.complete || Eta.playWaitSeconds(
                    local.sizeBytes, local.contiguousBytes, local.runtimeMin,
                    Eta.liveRate(vm.phoneRate, vm.store.rates), r.kind == "tv",
                ) <= 0)
                if (canPlay) Btn("Regarder", BtnKind.Primary, icon = Icons.play, size = BtnSize.Compact) { vm.play(ri.id) }
            }
        }
        ActionRow {
            // Unfinished, non-failed requests get pause or resume, mobile data and cancel.
            // Finished or failed requests can only be removed.
            if (!finished && r.status != "failed") {
                if (vm.isPaused(r)) Btn("Reprendre", BtnKind.Dark, icon = Icons.play, size = BtnSize.Compact) { vm.resume(r) }
                else Btn("Pause", BtnKind.Soft, icon = Icons.pause, size = BtnSize.Compact) { vm.pause(r) }
                // Offered only while the request is held back waiting for Wi-Fi.
                if (vm.waitsForWifi(r)) Btn("Utiliser les données mobiles", BtnKind.Soft, size = BtnSize.Compact) { vm.useMobileData(r) }
                Btn("Annuler", BtnKind.Soft, icon = Icons.close, size = BtnSize.Compact) { vm.askCancel(r) }
            } else Btn("Retirer", BtnKind.Soft, icon = Icons.close, size = BtnSize.Compact) { vm.remove(r) }
        }
    }
}
