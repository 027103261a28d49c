/*
 * Draws the whole window as one Box. Each later child is painted over the earlier ones, so the
 * layers stack as the tab column with its bottom tab bar, then the sheet host, then the player. It
 * reads `vm.tab`, `vm.sheet`, `vm.playing` and the store's items, so every change to them
 * recomposes the window. It also gives `vm.host` to every composable below it through `LocalHost`,
 * and it calls `vm.onForeground` each time the window gains focus.
 */
package com.brateto.filmpourtous

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.WindowState
import com.brateto.filmpourtous.player.DesktopPlayer
import com.brateto.filmpourtous.platform.LocalHost
import com.brateto.filmpourtous.ui.AppViewModel
import com.brateto.filmpourtous.ui.Dim
import com.brateto.filmpourtous.ui.DownloadsTab
import com.brateto.filmpourtous.ui.Fpt
import com.brateto.filmpourtous.ui.HomeTab
import com.brateto.filmpourtous.ui.Icons
import com.brateto.filmpourtous.ui.Messages
import com.brateto.filmpourtous.ui.NavItem
import com.brateto.filmpourtous.ui.SheetHost
import com.brateto.filmpourtous.ui.Tab

/**
 * La fenêtre entière : l'onglet courant au-dessus de la barre d'onglets, les messages (snack,
 * erreur, mise à jour), les sheets, et le lecteur par-dessus tout pendant la lecture.
 */
@Composable
fun MainWindowContent(
    windowState: WindowState,
    applicationScope: ApplicationScope,
    playing: Boolean,
    vm: AppViewModel,
) {
    // Revenir sur la fenêtre relit les données si elles sont anciennes.
    val focused = LocalWindowInfo.current.isWindowFocused
    // The effect restarts on every focus change. Only a change to focused calls `onForeground`, so
    // losing focus does nothing.
    LaunchedEffect(focused) { if (focused) vm.onForeground() }
    // Collected here so that the Downloads badge below is recomputed whenever a local item's
    // progress or state changes.
    val items by vm.store.items.collectAsState()
    // Descendants that read `LocalHost` get `vm.host` without it being passed down as a parameter.
    CompositionLocalProvider(LocalHost provides vm.host) {
        Box(Modifier.fillMaxSize().background(Fpt.paper)) {
            Column(Modifier.fillMaxSize()) {
                // The `weight(1f)` gives the tab area all the height the nav row leaves, which
                // keeps the bar pinned to the bottom edge.
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    when (vm.tab) {
                        Tab.Home -> HomeTab(vm)
                        Tab.Downloads -> DownloadsTab(vm)
                    }
                    // Messages come after the tab in the same Box, so they float over the bottom
                    // of the tab content, capped at 640 dp wide.
                    Messages(vm, Modifier.align(Alignment.BottomCenter).widthIn(max = 640.dp).padding(Dim.s4))
                }
                Row(Modifier.fillMaxWidth().background(Fpt.paper2)) {
                    NavItem("Accueil", Icons.home, vm.tab == Tab.Home, 0, Modifier.weight(1f)) { vm.tab = Tab.Home }
                    // The badge counts items that are neither complete nor expired. For example,
                    // three items with one complete and one expired give a badge of 1.
                    NavItem(
                        "Téléchargements", Icons.down, vm.tab == Tab.Downloads,
                        items.values.count { !it.complete && !it.expired }, Modifier.weight(1f),
                    ) { vm.tab = Tab.Downloads }
                }
            }
            // Placed after the Column, so an open sheet also covers the tab bar.
            SheetHost(vm)
            // The player shows only when the `playing` flag is true and `vm.playing` holds an id.
            // The stop reason is passed as a lambda, so the player asks for it when it needs it.
            if (playing) vm.playing?.let { id ->
                DesktopPlayer(id, vm.online, { vm.stoppedReason(id) }, vm::closePlayer)
            }
        }
    }
}
