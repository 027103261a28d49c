/*
 * Draws the overlays that sit above the tabs. `SheetHost` shows the bottom sheet named by
 * `vm.sheet` over a dimmed backdrop, and `SheetBody` picks its content. `Messages` stacks the
 * update offer, the error and the snack, and each reads and clears its own fields on the view
 * model. Clearing `vm.sheet`, `vm.error` or `vm.snack` is what makes each piece disappear. The
 * error and the snack also clear themselves on a timer keyed to their text.
 */
package com.brateto.filmpourtous.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brateto.filmpourtous.platform.BackHandler
import kotlinx.coroutines.delay

/** Le sheet nommé par vm.sheet, sur un fond assombri ; le fond et Échap le ferment. */
@Composable
fun SheetHost(vm: AppViewModel) {
    // With no sheet set, nothing is drawn.
    val sheet = vm.sheet ?: return
    // These two sheets are not drawn here, and `SheetBody` keeps an empty branch for them only to
    // cover every case.
    if (sheet == Sheet.Share || sheet == Sheet.FakeDoorThanks) return
    // Back or Escape closes the sheet by clearing `vm.sheet`.
    BackHandler { vm.sheet = null }
    // A translucent dark backdrop. Its click has no indication, so a tap outside the sheet closes
    // it without a ripple.
    Box(
        Modifier.fillMaxSize().background(Color(0x990D0A08))
            .clickable(remember { MutableInteractionSource() }, null) { vm.sheet = null },
        contentAlignment = Alignment.BottomCenter,
    ) {
        // The sheet is capped at 560 dp wide, with rounded top corners. Its empty click handler
        // takes taps before they reach the backdrop.
        Column(
            Modifier.widthIn(max = 560.dp).fillMaxWidth()
                .clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp)).background(Fpt.paper)
                // Un clic dans le sheet ne ferme rien.
                .clickable(remember { MutableInteractionSource() }, null) {}
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(Dim.s3),
        ) { SheetBody(vm, sheet) }
    }
}

@Composable
private fun SheetBody(vm: AppViewModel, sheet: Sheet) {
    val wide = Modifier.fillMaxWidth()
    // Falls back to 2 while the referral data has not arrived.
    val reward = vm.referral?.reward ?: 2
    when (sheet) {
        Sheet.TicketsInfo -> {
            TicketMark(width = 64.dp)
            Text("Tes tickets", style = Fpt.screenTitle)
            // An unknown ticket count shows as 0.
            Text("Un ticket = un film ou une saison à télécharger, à garder sans internet. Il t'en reste ${vm.tickets ?: 0}.", style = Fpt.body)
            Btn("Gagner des tickets", BtnKind.Primary, wide, Icons.gift) { vm.openShareApp("tickets") }
        }
        Sheet.NoTickets -> {
            TicketMark(width = 64.dp)
            Text("Plus de ticket", style = Fpt.screenTitle)
            Text("Invite un ami : vous gagnez chacun $reward tickets.", style = Fpt.body)
            Btn("Inviter un ami", BtnKind.Primary, wide, Icons.gift) { vm.openShareApp("no_tickets") }
        }
        Sheet.NoSpace -> {
            Text("Pas assez de place ${vm.onDevice}", style = Fpt.screenTitle)
            Text("Il faut ${goLabel(vm.spaceNeeded)}, il reste ${goLabel(vm.spaceFree)}. ${vm.spaceTip}.", style = Fpt.body)
            // The sheet closes before `start` runs again, so a renewed lack of space can set it
            // again.
            Btn("Réessayer", BtnKind.Primary, wide) { vm.sheet = null; vm.start() }
        }
        Sheet.Cancel -> {
            // With no target, the title is blank and the text says the ticket will not be
            // refunded.
            val r = vm.cancelTarget
            Text("Annuler « ${r?.title.orEmpty()} » ?", style = Fpt.screenTitle)
            Text(
                if (r != null && vm.refundable(r)) "Ton ticket te sera rendu."
                else "Tu as commencé à le regarder : le ticket ne sera pas rendu.",
                style = Fpt.body,
            )
            Btn("Annuler le téléchargement", BtnKind.Dark, wide) { vm.confirmCancel() }
            Btn("Le garder", BtnKind.Soft, wide) { vm.sheet = null }
        }
        Sheet.Settings -> {
            Text("Réglages", style = Fpt.screenTitle)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Wi-Fi seulement", style = Fpt.label)
                    Text("Sur un réseau facturé, les téléchargements attendent le Wi-Fi.", style = Fpt.meta)
                }
                // The switch shows `vm.settings.wifiOnly`, so it only moves once `setWifiOnly`
                // changes the settings.
                Switch(
                    vm.settings.wifiOnly, { vm.setWifiOnly(it) },
                    colors = SwitchDefaults.colors(checkedTrackColor = Fpt.orange, checkedThumbColor = Fpt.paper),
                )
            }
        }
        Sheet.Ellis -> {
            Text("Si tu ne pouvais plus utiliser filmpourtous, tu serais…", style = Fpt.screenTitle)
            // Each answer sends its label to `ellis`, and "Passer" sends null.
            for (a in listOf("Très déçu", "Un peu déçu", "Pas déçu")) Btn(a, BtnKind.Soft, wide) { vm.ellis(a) }
            TextAction("Passer") { vm.ellis(null) }
        }
        Sheet.Invited -> {
            Text("Un ami t'a invité ?", style = Fpt.screenTitle)
            Text("Entre son code : tu as $reward tickets en plus.", style = Fpt.body)
            Box(
                wide.heightIn(min = Dim.touch).clip(RoundedCornerShape(12.dp)).background(Fpt.paper2).padding(Dim.s3),
                contentAlignment = Alignment.CenterStart,
            ) {
                // Placeholder drawn under the field while the code is empty.
                if (vm.inviteCode.isEmpty()) Text("CODE", style = Fpt.label.copy(color = Fpt.ink3))
                // Each edit is upper-cased and clears the previous error.
                BasicTextField(
                    vm.inviteCode, { vm.inviteCode = it.uppercase(); vm.inviteError = null }, wide, singleLine = true,
                    textStyle = Fpt.label.copy(fontSize = 18.sp), cursorBrush = SolidColor(Fpt.orange),
                )
            }
            vm.inviteError?.let { Text(it, style = Fpt.meta.copy(color = Fpt.danger)) }
            ActionRow {
                Btn("Coller", BtnKind.Soft, size = BtnSize.Compact) { vm.pasteInvite() }
                // While `inviteBusy` is set, the label changes to "Un instant…".
                Btn(if (vm.inviteBusy) "Un instant…" else "Valider", BtnKind.Primary, size = BtnSize.Compact) { vm.claimInvite() }
                TextAction("Passer") { vm.skipInvite() }
            }
        }
        Sheet.ShareApp -> {
            Text("Invite tes amis", style = Fpt.screenTitle)
            val r = vm.referral
            // Waits until the referral data is loaded before showing the numbers and the link.
            if (r == null) WaitPanel("Chargement de ton lien…", "Un instant.")
            else {
                Text(
                    "+${r.reward} tickets par ami inscrit, jusqu'à ${r.monthly_cap} par mois. Ce mois-ci : ${r.earned_this_month}. Amis inscrits : ${r.friends_joined}.",
                    style = Fpt.body,
                )
                // A preview of the text that sharing will send.
                Text(vm.appShareText(r), style = Fpt.meta, modifier = wide.clip(RoundedCornerShape(12.dp)).background(Fpt.paper2).padding(Dim.s3))
                Btn("Partager", BtnKind.Primary, wide, Icons.share) { vm.shareApp() }
                Btn("Copier le lien", BtnKind.Soft, wide) { vm.copyAppLink() }
            }
        }
        // Present only to cover every case; `SheetHost` returns before reaching it.
        Sheet.Share, Sheet.FakeDoorThanks -> {}
    }
}

/** Le bas de l'écran : l'offre de mise à jour, l'erreur, puis le snack (« Voir » mène à son onglet). */
@Composable
fun Messages(vm: AppViewModel, modifier: Modifier) {
    // The update offer comes first, then the error, then the snack, from top to bottom.
    Column(modifier, verticalArrangement = Arrangement.spacedBy(Dim.s2)) {
        // A ready update offers a restart, an update in progress shows a bar, and otherwise the
        // update is offered with a way to postpone it.
        vm.update?.let { u ->
            val progress = vm.updateProgress
            when {
                vm.updateReady -> Notice("La version ${u.version_name} est prête.", action = "Redémarrer", onAction = vm::restartForUpdate)
                progress != null -> Column(Modifier.clip(RoundedCornerShape(14.dp)).background(Fpt.paper2).padding(Dim.s3)) {
                    // The progress is a fraction truncated to a whole percent, so 0.456 shows 45
                    // %.
                    Text("Téléchargement de la mise à jour… ${(progress * 100).toInt()} %", style = Fpt.meta)
                    Perforation(progress, Modifier.padding(top = Dim.s2))
                }
                else -> Row(verticalAlignment = Alignment.CenterVertically) {
                    Notice("Nouvelle version ${u.version_name}", Modifier.weight(1f), action = "Mettre à jour", onAction = vm::openUpdate)
                    TextAction("Plus tard") { vm.dismissUpdate() }
                }
            }
        }
        // The 8-second timer is keyed to the text. A new message restarts it, but the same text
        // set again does not.
        vm.error?.let { text ->
            LaunchedEffect(text) { delay(8_000); vm.error = null; vm.errorRetry = null }
            // The retry is captured before the fields are cleared, so the tap can still run it
            // after clearing.
            val retry = vm.errorRetry
            Notice(text, error = true, action = retry?.let { "Réessayer" }) {
                vm.error = null; vm.errorRetry = null; retry?.invoke()
            }
        }
        // `clear` also resets the target to Downloads, which is the default for the next snack.
        vm.snack?.let { text ->
            fun clear() { vm.snack = null; vm.snackAction = null; vm.snackTarget = Tab.Downloads }
            // The 5-second timer restarts only when the snack text changes.
            LaunchedEffect(text) { delay(5_000); clear() }
            val action = vm.snackAction
            val target = vm.snackTarget
            // An explicit action's label wins. Otherwise a target shows "Voir", and with neither
            // there is no button.
            Notice(text, action = action?.first ?: target?.let { "Voir" }) {
                clear()
                // A tap clears the snack first, then runs the action, or closes the title sheet
                // and switches to the target tab.
                if (action != null) action.second() else if (target != null) { vm.detailOpen = false; vm.tab = target }
            }
        }
    }
}
