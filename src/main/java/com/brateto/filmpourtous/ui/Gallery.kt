/*
 * Renders one scrolling screen that repeats the same set of interface components three times, once
 * for each font scale (1, 1.3 and 2), so that each label, row and panel can be compared at every
 * scale. Each pass overrides LocalDensity with the device's own pixel density and a different
 * fontScale, so only sp-based text grows while dp sizes stay fixed. Every component gets literal
 * sample text and an empty callback. The only state the screen keeps is the scroll position.
 */
package com.brateto.filmpourtous.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Galerie de contrôle. Rend les composants atomiques à trois échelles de
 * police.
 */
@Composable
fun Gallery() {
    // Trois échelles de police : le même écran à 1×, 1,3× et 2×.
    val baseDensity = LocalDensity.current
    // Only this outer column scrolls. The inner per-scale columns scroll with it as one page.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Fpt.paper)
            .verticalScroll(rememberScrollState())
            .padding(top = 48.dp, bottom = 48.dp),
    ) {
        // For scale 2f, Density(baseDensity.density, 2f) keeps the device's dp-to-pixel ratio but
        // doubles sp, so a 22.sp title takes the height of 44 dp of text.
        listOf(1f, 1.3f, 2f).forEach { scale ->
            CompositionLocalProvider(
                LocalDensity provides Density(baseDensity.density, scale),
            ) {
                // Because fontScale leaves dp alone, this column is 320 dp wide on all three
                // passes while its text grows, so every scale is tested against the same narrow
                // width.
                Column(
                    modifier = Modifier
                        .padding(horizontal = Dim.s4)
                        .width(320.dp),
                    verticalArrangement = Arrangement.spacedBy(Dim.s3),
                ) {
                    // Interpolating the Float gives headings such as "Police ×1.0", "Police ×1.3"
                    // and "Police ×2.0". The fontSize override is still in sp, so the heading also
                    // scales.
                    Text("Police ×$scale · 320 dp", style = Fpt.screenTitle.copy(fontSize = 22.sp))

                    // Boutons : les libellés doivent se lire à toutes les échelles.
                    Btn("Télécharger la saison", BtnKind.Primary, Modifier.fillMaxWidth(), Icons.down, BtnSize.Main, onClick = {})
                    // Both buttons have the same full width, so this longer label shows how the
                    // text wraps next to the short one above.
                    Btn("Télécharger 10 épisodes maintenant et sans attendre", BtnKind.Primary, Modifier.fillMaxWidth(), Icons.down, BtnSize.Main, onClick = {})
                    Btn("Préviens-moi", BtnKind.Dark, Modifier.fillMaxWidth(), Icons.bell, onClick = {})
                    // This is the only full-width button here that passes no onClick.
                    Btn("Pas disponible pour l'instant", BtnKind.Off, Modifier.fillMaxWidth())

                    // Rangée d'actions.
                    ActionRow {
                        // Puts a short compact label and a long one in one ActionRow, so their
                        // sharing of the row width shows at each scale.
                        Btn("Partager", BtnKind.Dark, icon = Icons.share, size = BtnSize.Compact, onClick = {})
                        Btn("Télécharger la saison en entier tout de suite", BtnKind.Primary, icon = Icons.down, size = BtnSize.Compact, onClick = {})
                    }
                    ActionRow {
                        // In this row both labels are of medium length.
                        Btn("Préviens-moi", BtnKind.Dark, icon = Icons.bell, size = BtnSize.Compact, onClick = {})
                        Btn("Partager la série à un ami", BtnKind.Dark, icon = Icons.share, size = BtnSize.Compact, onClick = {})
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(Dim.s2)) {
                        // These three icon buttons sit side by side with Dim.s2 between them, all
                        // on the same paper2 background.
                        IconBtn(Icons.back, "Retour", background = Fpt.paper2, onClick = {})
                        IconBtn(Icons.share, "Partager", background = Fpt.paper2, onClick = {})
                        IconBtn(Icons.settings, "Réglages", background = Fpt.paper2, onClick = {})
                    }

                    // Barre d'onglets.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 76.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        // weight(1f) on both items splits the row width equally. The two items
                        // differ in their boolean and numeric arguments, so both variants appear.
                        // The row's heightIn minimum lets it grow taller when the text scales.
                        NavItem("Accueil", Icons.home, true, 0, Modifier.weight(1f), onClick = {})
                        NavItem(
                            "Téléchargements",
                            Icons.down,
                            false,
                            12,
                            Modifier.weight(1f),
                            onClick = {},
                        )
                    }

                    // États d'attente.
                    WaitPanel(
                        title = "On cherche les épisodes disponibles…",
                        detail = "Première recherche : ça peut prendre un moment. Patiente un instant, on te le dit ici dès que c'est trouvé.",
                    )
                    // This panel fills the visual slot with a half-filled Ring. The first panel
                    // leaves that slot out.
                    WaitPanel(
                        title = "On cherche si ce film est disponible…",
                        detail = "12 recherches avant la tienne · réponse d'ici 3 min.",
                        visual = { Ring(0.5f) },
                    )
                    // This follows the two waiting panels, so the found state can be compared with
                    // them.
                    FoundReward(
                        title = "Trouvé !",
                        detail = "10 épisodes disponibles en français",
                    )

                    // Éditeur de commentaire.
                    ActionRow {
                        Btn("Commenter", BtnKind.Dark, icon = Icons.comment, size = BtnSize.Compact, onClick = {})
                    }
                    ActionRow {
                        // Stars starts at 0 and its onRate does nothing.
                        Stars(0, onRate = {})
                        Text("Bouscule les 🐍 !", style = Fpt.meta, color = Fpt.clay)
                    }
                    // The action slot holds a Btn whose trailing lambda is its click handler.
                    StatePanel(
                        title = "Pas de connexion",
                        detail = "La fiche se chargera dès que la connexion revient. Tes téléchargements restent lisibles.",
                        icon = Icons.wifiOff,
                        action = { Btn("Réessayer", BtnKind.Primary) { } },
                    )
                    // This panel has no action argument, so it shows the variant without a button.
                    StatePanel(
                        title = "Saison en cours de diffusion",
                        detail = "Ses épisodes sortent un par un : elle sera proposée quand elle sera complète en français.",
                        icon = Icons.bell,
                    )
                    Notice("Téléchargement lancé", action = "Voir", onAction = {})
                    // This long message with error = true sits next to the short plain notice
                    // above it.
                    Notice("Le téléchargement n'a pas pu démarrer : vérifie ta connexion.", error = true, action = "Réessayer", onAction = {})

                    // Synopsis.
                    ExpandableText(
                        text = "Alors que le choléra menace de ravager Paris en 1830, un tailleur de pierres bossu que l'on prend pour un monstre pourrait être la clé du remède et devient la cible d'une foule en colère, tandis qu'une jeune femme tente de le protéger.",
                        style = Fpt.body,
                    )

                    // Médaillon de progression : deux états.
                    Row(horizontalArrangement = Arrangement.spacedBy(Dim.s3)) {
                        // Ring appears at 0.5 and at 1, the two progress states named in the
                        // comment above.
                        Ring(0.5f)
                        Ring(1f)
                    }
                }
                // This spacer sits inside the density provider but outside the 320 dp column. It
                // separates one scale's block from the next.
                Spacer(Modifier.height(Dim.s5))
            }
        }
    }
}
