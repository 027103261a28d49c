/*
 * Renders the Home tab. A search bar sits on top, with the home list below it when the query is
 * blank, or search results otherwise. The title sheet is drawn over both while `vm.detailOpen` is
 * set and a detail is loaded. Cards open through `vm.open` or `vm.openTitle` with a source tag,
 * and that fills `vm.detail`. `TitleSheet` and `TitleStatus` then read the detail, the chosen
 * season and the chosen episodes back from the view model. `statusLabel` turns a status code into
 * French text, and any unknown code falls back to "À vérifier". The title's status decides which
 * single panel or download button the sheet shows.
 */
package com.brateto.filmpourtous.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brateto.filmpourtous.data.Card
import com.brateto.filmpourtous.data.Detail
import com.brateto.filmpourtous.platform.BackHandler

/** Libellé d'un statut de titre. */
internal fun statusLabel(status: String): String = when (status) {
    "available" -> "Disponible"
    "checking" -> "On vérifie"
    "queued" -> "En file"
    "missing" -> "Introuvable en français"
    "unreleased" -> "Pas encore sorti"
    "loading" -> "Chargement…"
    else -> "À vérifier"
}

/** L'onglet Accueil : la recherche, puis la liste et l'accueil, ou les résultats ; la fiche par-dessus. */
@Composable
fun HomeTab(vm: AppViewModel) {
    // The search row and the list share this padded column; the sheet is a sibling drawn after it.
    Column(Modifier.fillMaxSize().padding(horizontal = Dim.s4)) {
        Row(Modifier.fillMaxWidth().padding(vertical = Dim.s3), verticalAlignment = Alignment.CenterVertically) {
            // The rounded search field grows to fill the row, leaving room for the tickets chip on
            // its right.
            Row(
                Modifier.weight(1f).heightIn(min = Dim.touch).clip(RoundedCornerShape(22.dp))
                    .background(Fpt.paper2).padding(horizontal = Dim.s3),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Ico(Icons.search, Fpt.ink3, 20.dp)
                Spacer(Modifier.width(Dim.s2))
                // The placeholder and the text field are stacked in one Box, so the hint sits
                // under the empty field and disappears on the first character.
                Box(Modifier.weight(1f)) {
                    if (vm.query.isEmpty()) Text("Un film, une série…", style = Fpt.body.copy(color = Fpt.ink3))
                    BasicTextField(
                        vm.query, vm::onQuery, Modifier.fillMaxWidth(), singleLine = true,
                        textStyle = Fpt.body.copy(color = Fpt.ink), cursorBrush = SolidColor(Fpt.orange),
                    )
                }
                // Shown while a search is in flight.
                if (vm.searching) Spinner(20.dp)
                // Clearing goes through `onQuery` like typing does, so the view model sees an
                // empty query.
                if (vm.query.isNotEmpty()) IconBtn(Icons.close, "Effacer") { vm.onQuery("") }
            }
            Spacer(Modifier.width(Dim.s3))
            TicketsChip(vm)
        }
        // A query of only spaces counts as blank and keeps the home list on screen.
        if (vm.query.isBlank()) HomeList(vm) else Results(vm)
    }
    // Drawn after the Column, so it covers the search bar and the list.
    if (vm.detailOpen) TitleSheet(vm)
}

@Composable
private fun HomeList(vm: AppViewModel) {
    // True only when both home rows are empty. It decides whether a load failure gets a full
    // panel.
    val nothing = vm.home.films.isEmpty() && vm.home.series.isEmpty()
    LazyColumn(verticalArrangement = Arrangement.spacedBy(Dim.s3)) {
        // The saved row appears only when there are saved titles.
        if (vm.saved.isNotEmpty()) {
            item { Text("Ta liste", style = Fpt.row) }
            item {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(Dim.s3)) {
                    // Saved posters pass a null status, so they show no status fact. They open by
                    // kind and id with the "saved" source.
                    items(vm.saved) { t ->
                        Poster(t.title, t.year, null) { vm.openTitle(t.kind, t.id, null, t.title, "saved") }
                    }
                }
            }
        }
        when {
            // The load panel shows first. After a failed load, the panel appears only when there
            // is nothing to show, so cards already received stay visible without it.
            !vm.homeLoaded -> item { WaitPanel("Chargement de l'accueil…", "Les films et séries arrivent.") }
            vm.homeFailed && nothing -> item {
                StatePanel("Pas de connexion", "L'accueil se chargera dès que la connexion revient.", icon = Icons.wifiOff) {
                    Btn("Réessayer", BtnKind.Primary) { vm.refreshAll() }
                }
            }
        }
        // Films come before series, and an empty row is skipped along with its heading.
        for ((name, cards) in listOf("Films" to vm.home.films, "Séries" to vm.home.series)) {
            if (cards.isEmpty()) continue
            item { Text(name, style = Fpt.row) }
            item {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(Dim.s3)) {
                    items(cards) { c -> Poster(c.title, c.year, c.status) { vm.open(c, "home") } }
                }
            }
        }
        // Bottom space so the last row can scroll above the messages.
        item { Spacer(Modifier.size(96.dp)) }
    }
}

/** Affiche : un bloc uni avec le titre (pas d'image chargée), l'année et le statut. */
@Composable
private fun Poster(title: String, year: String?, status: String?, onClick: () -> Unit) {
    // A fixed 150 dp width keeps posters in a row the same size, and the whole column is one
    // button.
    Column(Modifier.width(150.dp).hand().clickable(role = Role.Button, onClick = onClick)) {
        // A plain dark block at least 200 dp tall stands in for the artwork. The title sits at its
        // bottom-left, cut after four lines.
        Box(
            Modifier.fillMaxWidth().heightIn(min = 200.dp).clip(RoundedCornerShape(12.dp))
                .background(Fpt.ink).padding(Dim.s3),
            contentAlignment = Alignment.BottomStart,
        ) { Text(title, style = Fpt.row.copy(color = Color.White, fontSize = 17.sp), maxLines = 4, overflow = TextOverflow.Ellipsis) }
        // A missing year still renders an empty line, which keeps the posters in a row aligned.
        Text(year.orEmpty(), style = Fpt.meta, maxLines = 1, modifier = Modifier.padding(top = Dim.s1))
        // Only "available" is highlighted.
        if (status != null) Fact(statusLabel(status), hot = status == "available")
    }
}

@Composable
private fun Results(vm: AppViewModel) {
    LazyColumn(verticalArrangement = Arrangement.spacedBy(Dim.s2)) {
        // A failed search shows the retry panel. The no-match line appears only when no search is
        // running and the results are empty.
        if (vm.searchFailed) item {
            StatePanel("Pas de connexion", "La recherche n'a pas abouti.", icon = Icons.wifiOff) {
                Btn("Réessayer", BtnKind.Primary) { vm.retrySearch() }
            }
        } else if (!vm.searching && vm.results.isEmpty()) item {
            // The quoted query is trimmed, so " dune " appears as « dune ».
            Text("Aucun titre ne correspond à « ${vm.query.trim()} ».", style = Fpt.body)
        }
        // Each result opens with the "search" source.
        items(vm.results) { c -> ResultRow(c) { vm.open(c, "search") } }
        item { Spacer(Modifier.size(96.dp)) }
    }
}

@Composable
private fun ResultRow(c: Card, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).hand().clickable(role = Role.Button, onClick = onClick)
            .padding(Dim.s2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A plain block at poster proportions; no image is loaded.
        Box(Modifier.size(48.dp, 68.dp).clip(RoundedCornerShape(8.dp)).background(Fpt.ink))
        Spacer(Modifier.width(Dim.s3))
        Column(Modifier.weight(1f)) {
            Text(c.title, style = Fpt.label)
            // A null year is dropped, which gives "Série · 2019" or just "Film".
            Text(listOfNotNull(if (c.kind == "tv") "Série" else "Film", c.year).joinToString(" · "), style = Fpt.meta)
        }
        Fact(statusLabel(c.status), hot = c.status == "available")
    }
}

/** La fiche d'un titre, par-dessus l'onglet. Retour (bouton ou Échap) la ferme. */
@Composable
private fun TitleSheet(vm: AppViewModel) {
    // Nothing is drawn until a detail is loaded, even if the sheet was asked to open.
    val d = vm.detail ?: return
    // Back only clears `detailOpen`, and the loaded detail stays in the view model.
    BackHandler { vm.detailOpen = false }
    Column(
        Modifier.fillMaxSize().background(Fpt.paper).verticalScroll(rememberScrollState()).padding(Dim.s4),
        verticalArrangement = Arrangement.spacedBy(Dim.s3),
    ) {
        IconBtn(Icons.back, "Retour", background = Fpt.paper2) { vm.detailOpen = false }
        Text(d.title, style = Fpt.title)
        Text(
            listOfNotNull(d.year, d.genres.takeIf { it.isNotEmpty() }?.joinToString(", "), d.runtime?.let { minLabel(it) })
                .joinToString(" · "),
            style = Fpt.meta,
        )
        // Long overviews collapse behind `ExpandableText`.
        if (d.overview.isNotBlank()) ExpandableText(d.overview, Fpt.body)
        // Shown alongside what was already loaded, with a retry that calls `vm.retryDetail`.
        if (vm.detailFailed) StatePanel(
            "Pas de connexion", "La fiche se chargera dès que la connexion revient.", icon = Icons.wifiOff,
        ) { Btn("Réessayer", BtnKind.Primary) { vm.retryDetail() } }
        // Season chips appear only for series that have seasons. The selected chip is the one
        // equal to `vm.season`, and airing seasons are marked "en cours".
        if (d.kind == "tv" && d.seasons.isNotEmpty()) ActionRow {
            for (s in d.seasons) Chip(
                "Saison ${s.n}", vm.season == s.n, status = s.status, note = if (s.airing) "en cours" else null,
            ) { vm.pickSeason(s.n) }
        }
        TitleStatus(vm, d)
        // Empty when no season is loaded, which hides the episode picker.
        val eps = d.season?.episodes.orEmpty()
        if (d.kind == "tv" && eps.isNotEmpty()) {
            // The chosen episode numbers, as held by the view model.
            val chosen = vm.chosen()
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Plural only above one, so "1 épisode sur 10" but "3 épisodes sur 10".
                Text("${chosen.size} épisode${if (chosen.size > 1) "s" else ""} sur ${eps.size}", style = Fpt.label, modifier = Modifier.weight(1f))
                // The label switches to unchecking once every episode is chosen.
                TextAction(if (chosen.size == eps.size) "Tout décocher" else "Tout cocher") { vm.toggleAll() }
            }
            // The whole row toggles its episode and counts as a checkbox for accessibility.
            for (e in eps) Row(
                Modifier.fillMaxWidth().heightIn(min = Dim.touch).hand()
                    .clickable(role = Role.Checkbox) { vm.toggleEpisode(e.n) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A chosen episode gets an orange box with a check mark.
                val on = e.n in chosen
                Box(
                    Modifier.size(24.dp).clip(RoundedCornerShape(6.dp)).background(if (on) Fpt.orange else Fpt.paper2),
                    contentAlignment = Alignment.Center,
                ) { if (on) Ico(Icons.check, Fpt.ink, 16.dp) }
                Spacer(Modifier.width(Dim.s3))
                Text("${e.n}. ${e.name}", style = Fpt.body.copy(color = Fpt.ink), modifier = Modifier.weight(1f))
                e.runtime?.let { Text(minLabel(it), style = Fpt.meta) }
            }
        }
        ActionRow {
            val saved = vm.isSaved(d)
            // The label and icon follow `vm.isSaved(d)`.
            Btn(if (saved) "Gardé" else "Garder", BtnKind.Soft, icon = if (saved) Icons.bookmarkOn else Icons.bookmark, size = BtnSize.Compact) { vm.toggleSaved() }
            Btn("Partager", BtnKind.Soft, icon = Icons.share, size = BtnSize.Compact) { vm.share(d.title) }
            // The trailer button appears only when the detail has a trailer URL, which opens
            // through the host.
            d.trailer?.let { url -> Btn("Bande-annonce", BtnKind.Soft, icon = Icons.play, size = BtnSize.Compact) { vm.host.openUrl(url) } }
        }
        // Bottom space so the last actions can scroll above the messages.
        Spacer(Modifier.size(96.dp))
    }
}

/** Ce que le statut du titre (ou de la saison) permet : télécharger, attendre, ou être prévenu. */
@Composable
private fun TitleStatus(vm: AppViewModel, d: Detail) {
    // For a series, the loaded season's status wins, with the title's status as fallback when no
    // season is loaded.
    val status = if (d.kind == "tv") d.season?.status ?: d.status else d.status
    // Le titre était en vérification à l'ouverture et vient de devenir disponible.
    var wasWaiting by remember(d.kind, d.id, vm.season) { mutableStateOf(false) }
    // The flag is set during composition and never cleared, so a later recomposition that sees
    // "available" shows the reward.
    if (status == "checking" || status == "queued") wasWaiting = true
    // The order of the branches matters. Loading shows first, and an airing season shows the
    // notify panel even when its status is "available".
    when {
        status == "loading" -> WaitPanel("Chargement de la fiche…", "Un instant.")
        d.season?.airing == true -> NotifyPanel(vm, d, "Saison en cours de diffusion",
            "Ses épisodes sortent un par un : elle sera proposée quand elle sera complète en français.")
        status == "available" -> {
            if (wasWaiting) FoundReward("Trouvé !", "Disponible en français")
            // If a download already exists for this title, the sheet closes and the Downloads tab
            // opens instead of starting a second one.
            val existing = vm.existing()
            if (existing != null) {
                Btn("Voir dans Téléchargements", BtnKind.Dark, Modifier.fillMaxWidth(), Icons.down, BtnSize.Main) {
                    vm.detailOpen = false; vm.tab = Tab.Downloads
                }
            } else {
                // The play and complete estimates in minutes. The line is left out when the view
                // model has no estimate.
                vm.promise()?.let { (play, ready) ->
                    Text("Lecture possible dans ${minLabel(play)} · complet dans ${minLabel(ready)}", style = Fpt.body)
                }
                val n = vm.chosen().size
                // A series with no episode chosen shows an inert button that has no click action.
                if (d.kind == "tv" && n == 0) Btn("Choisis au moins un épisode", BtnKind.Off, Modifier.fillMaxWidth(), size = BtnSize.Main)
                else Btn(
                    if (d.kind == "tv") "Télécharger $n épisode${if (n > 1) "s" else ""}" else "Télécharger le film",
                    BtnKind.Primary, Modifier.fillMaxWidth(), Icons.down, BtnSize.Main,
                ) { vm.start() }
            }
        }
        status == "checking" || status == "queued" -> {
            // The season's queue position wins over the title's.
            val q = d.season?.queue ?: d.queue
            // The seconds are rounded up to minutes: 61 s shows 2 min, 60 s shows 1 min.
            WaitPanel(
                "On cherche si ce titre est disponible…",
                if (q == null) "On te le dit ici dès que c'est trouvé."
                else "${q.ahead} recherches avant la tienne · réponse d'ici ${minLabel((q.eta_s + 59) / 60)}.",
            )
        }
        // Each remaining status gets the same notify panel with its own wording. Any unknown
        // status uses the generic text.
        status == "missing" -> NotifyPanel(vm, d, "Pas encore en français",
            "On ne l'a pas trouvé en français. Préviens-moi : on te le dit dès qu'il arrive.")
        status == "unreleased" -> NotifyPanel(vm, d, "Pas encore sorti", "On te prévient dès qu'il est là.")
        else -> NotifyPanel(vm, d, "Pas disponible pour l'instant", "On te prévient dès qu'il est là.")
    }
}

@Composable
private fun NotifyPanel(vm: AppViewModel, d: Detail, title: String, detail: String) {
    StatePanel(title, detail, icon = Icons.bell) {
        // The label and style follow whether the alert is already set, and the button toggles it.
        val on = vm.isNotified(d)
        Btn(if (on) "Tu seras prévenu" else "Préviens-moi", if (on) BtnKind.Soft else BtnKind.Dark, icon = Icons.bell) { vm.toggleNotify() }
    }
}
