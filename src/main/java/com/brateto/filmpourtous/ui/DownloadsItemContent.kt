/*
 * Builds the header block at the top of the downloads list from AppViewModel state. A title row
 * with the tickets chip comes first. Below it, at most one notice appears, chosen in priority
 * order: the offline banner, then the storage-shortfall panel, then the metered-network notice.
 * Last, on non-Android hosts, a footnote appears while any local item is still unfinished.
 */
package com.brateto.filmpourtous.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brateto.filmpourtous.data.LocalItem
import com.brateto.filmpourtous.data.RemoteRequest

/**
 * Header item of the "Téléchargements" screen: the screen title and tickets
 * chip, then (top-down) the offline banner, the storage-full panel with
 * [DownloadsStatePanelContent] inside it, the metered-connection notice and
 * the background-download footnote shown on non-Android hosts.
 */
@Composable
fun LazyItemScope.DownloadsItemContent(
    vm: AppViewModel,
    list: List<RemoteRequest>,
    items: Map<String, LocalItem>,
    shortState: State<Long>,
) {
    // Fixed 44dp height with SpaceBetween pins the title to the left and the tickets chip to the
    // right.
    Row(
        modifier = Modifier.fillMaxWidth().height(44.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("Téléchargements", style = Fpt.screenTitle)
        TicketsChip(vm)
    }
    // The if/else-if chain makes offline win over a storage shortfall, which wins over the metered
    // notice. For example, offline with shortState.value = 5 shows only the offline banner.
    if (!vm.online) {
        Row(
            Modifier
                .padding(top = 12.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(Fpt.ink)
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Ico(Icons.wifiOff, Color.White, 18.dp)
            Spacer(Modifier.width(10.dp))
            Text("Pas de connexion · tout est en pause",
                style = Fpt.body.copy(color = Color.White, fontSize = 14.sp))
        }
    } else if (shortState.value > 0) {
        // Reached only when online and shortState.value is positive, so zero means no shortfall.
        // goLabel formats that same value for the missing-space sentence.
        StatePanel(
            title = "Plus de place ${vm.onDevice}",
            detail = "Il manque ${goLabel(shortState.value)} pour continuer. ${vm.spaceTip}, puis reprends.",
            modifier = Modifier.padding(top = 12.dp),
            icon = Icons.down,
        ) {
            DownloadsStatePanelContent(vm)
        }
    } else if (vm.metered && vm.settings.wifiOnly) {
        // only flag it if something is actually waiting
        val anyWaiting = list.any { r ->
            vm.waitsForWifi(r) &&
                r.status in listOf("queued", "downloading", "done") &&
                r.items.any { vm.store.items.value[it.id]?.complete != true }
        }
        // A request counts when vm.waitsForWifi accepts it, its status is queued, downloading or
        // done, and one of its items is not complete in vm.store.items. An id missing from that
        // store counts as incomplete, because null != true.
        if (anyWaiting) {
            // Tapping anywhere on the row opens the settings sheet. clickable sits before the
            // inner padding, so the padded area is tappable too.
            Row(
                Modifier
                    .padding(top = 12.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(Fpt.ink)
                    .clickable { vm.sheet = Sheet.Settings }
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Ico(Icons.wifiOff, Color.White, 18.dp)
                Spacer(Modifier.width(10.dp))
                // weight(1f) gives the message the leftover width, which keeps "Réglages" at the
                // right edge.
                Text("Réseau facturé · en attente du Wi-Fi",
                    style = Fpt.body.copy(color = Color.White, fontSize = 14.sp),
                    modifier = Modifier.weight(1f))
                Text("Réglages", style = Fpt.label.copy(color = Color(0xFFFF9A57), fontSize = 14.sp))
            }
        }
    }
    // footnote on non-Android hosts
    if (!vm.android) {
        // Expired items are skipped, so a map holding only complete or expired items, or an empty
        // map, shows no footnote.
        val anyUnfinished = items.values.any { !it.complete && !it.expired }
        if (anyUnfinished) {
            Text(
                "Le téléchargement continue tant que filmpourtous reste ouvert, même réduit.",
                modifier = Modifier.padding(top = 10.dp),
                style = Fpt.meta.copy(fontSize = 13.sp),
            )
        }
    }

}
