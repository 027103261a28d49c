/*
 * Desktop entry point for filmpourtous, which prepares native and background resources and then
 * opens the single Compose window. Before composition it adds the bundled VLC runtime to the
 * native search path when fpt.home is set, starts the Windows shortcut job, warms up VLC and
 * builds one coroutine scope, host and view model that the window shares. Inside the window, an
 * effect keeps the placement in step with playback and the host's fullscreen flag, and a key
 * handler routes Esc and Ctrl+Q. Close requests go through host.downloading(): with a download
 * running, the CloseQuestion overlay replaces the immediate exit.
 */
package com.brateto.filmpourtous

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState

import com.brateto.filmpourtous.platform.Back
import com.brateto.filmpourtous.platform.LocalHost
import com.brateto.filmpourtous.player.Vlc
import com.brateto.filmpourtous.ui.Gallery
import com.brateto.filmpourtous.ui.AppViewModel
import com.brateto.filmpourtous.ui.Btn
import com.brateto.filmpourtous.ui.BtnKind
import com.brateto.filmpourtous.ui.Fpt
import com.sun.jna.NativeLibrary

import java.awt.GraphicsEnvironment
import java.io.File

import kotlin.math.min

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** Default window size: ~85% of the usable area, capped, with a minimum. */
private fun initialSize(): DpSize {
    // If reading the bounds throws, for example when no display is available, the fixed 1100 by
    // 760 size is used instead.
    val area =
        runCatching { GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds }
            .getOrNull()
            ?: return DpSize(1100.dp, 760.dp)
    // Screen pixels are reused as dp. A 1920 wide area gives 1632, which is capped to 1100, while
    // a 400 wide area gives 340, which is raised to 360.
    val w = min(1100, (area.width * 0.85).toInt()).coerceAtLeast(360)
    // A 1040 high area gives 1000, which is capped to 860, while a 500 high area gives 460, which
    // is raised to 520.
    val h = min(860, area.height - 40).coerceAtLeast(520)
    return DpSize(w.dp, h.dp)
}

/** Asks before closing while a download is still running. */
@Composable
private fun CloseQuestion(onMinimize: () -> Unit, onQuit: () -> Unit, onStay: () -> Unit) {
    // The translucent scrim covers the whole window, and a click anywhere on it counts as choosing
    // to stay.
    Box(
        Modifier.fillMaxSize()
            .background(Color(0x990D0A08))
            .clickable(onClick = onStay),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier.padding(24.dp).widthIn(max = 440.dp)
                .clip(RoundedCornerShape(20.dp)).background(Fpt.paper)
                .clickable(
                    enabled = false,
                    onClick = {},
                ).padding(20.dp),
        ) {
            Text("Un film se télécharge encore", style = Fpt.title.copy(fontSize = 24.sp))
            Text(
                "Si tu quittes filmpourtous, le téléchargement s'arrête. Il reprendra à la prochaine ouverture. Réduite, l'app continue de télécharger.",
                style = Fpt.body,
                modifier = Modifier.padding(top = 8.dp),
            )
            // Minimizing only hides the window, so the process and its download keep running.
            Btn("Réduire (le téléchargement continue)", BtnKind.Primary,
                Modifier.padding(top = 18.dp).fillMaxWidth(), onClick = onMinimize)
            Btn("Quitter quand même", BtnKind.Soft,
                Modifier.padding(top = 10.dp).fillMaxWidth(), onClick = onQuit)
        }
    }
}

fun main() {
    // When running from the full install, point at the bundled VLC runtime.
    System.getProperty("fpt.home")?.let { home ->
        NativeLibrary.addSearchPath("libvlc", File(home, "vlc").absolutePath)
    }
    // Windows: create the Desktop shortcut off the UI thread.
    if (DesktopHost.isWindows) {
        // The shortcut job runs on its own thread so that VLC warm-up and window creation do not
        // wait for it.
        Thread {
            Updater.desktopShortcut()
        }.start()
    }
    Vlc.warmUp() // initialise VLC before the window opens
    // SupervisorJob keeps one failing child coroutine from cancelling the others started on this
    // scope.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    val host = DesktopHost(scope)
    // The view model gets the host's own store, api and telemetry, so both sides work on the same
    // instances.
    val vm = AppViewModel(host, host.store, host.api, host.telemetry, scope)

    application {
        val windowState =
            rememberWindowState(
                position = WindowPosition(Alignment.Center),
                size = initialSize(),
            )
        // Fullscreen while watching; restore the previous windowed placement afterwards.
        var savedPlacement by remember { mutableStateOf<WindowPlacement?>(null) }
        val playing = vm.playing != null
        // The effect restarts whenever playback starts or stops, or when the host's fullscreen
        // flag flips.
        LaunchedEffect(playing, host.fullscreen.value) {
            val want = playing && host.fullscreen.value
            if (want) {
                // The placement is saved only on the first entry, so later restarts while already
                // fullscreen cannot overwrite it with Fullscreen.
                if (savedPlacement == null) {
                    // If the window was already fullscreen, Floating is saved instead, so leaving
                    // playback does not keep it fullscreen.
                    savedPlacement =
                        windowState.placement.takeIf { it != WindowPlacement.Fullscreen }
                            ?: WindowPlacement.Floating
                }
                windowState.placement = WindowPlacement.Fullscreen
            } else {
                // When nothing was saved, the placement is left as it is. Clearing the saved value
                // afterwards lets the next playback record a fresh one.
                savedPlacement?.let { windowState.placement = it }
                savedPlacement = null
            }
        }
        var askClose by remember { mutableStateOf(false) }
        Window(
            onCloseRequest = { if (host.downloading()) askClose = true else exitApplication() },
            state = windowState,
            title = "filmpourtous",
            icon = painterResource("icon.png"),
            onPreviewKeyEvent = { ev ->
                when {
                    // Esc leaves fullscreen.
                    ev.type == KeyEventType.KeyDown && ev.key == Key.Escape -> {
                        // Otherwise Esc goes to the back stack (player, sheet, title), and reaches
                        // the window content when nothing took it.
                        if (host.fullscreen.value) { host.toggleFullscreen(); true } else Back.press()
                    }
                    // With a download in progress, Ctrl+Q asks before closing.
                    ev.type == KeyEventType.KeyDown && ev.isCtrlPressed && ev.key == Key.Q && host.downloading() -> {
                        // Returning true consumes the key. Without a running download this branch
                        // does not match, and Ctrl+Q falls through to false.
                        askClose = true; true
                    }
                    else -> false
                }
            },
        ) {
            // -Dfpt.gallery=true shows the control gallery instead of the app.
            if (System.getProperty("fpt.gallery") != null) {
                // The gallery only gets the host through LocalHost, while the normal content also
                // receives the window state, the application scope and the playing flag.
                CompositionLocalProvider(LocalHost provides host) { Gallery() }
            } else MainWindowContent(windowState, this@application, playing, vm)
            // The overlay is composed after the content, so it draws on top of it and takes clicks
            // first.
            if (askClose) {
                CloseQuestion(
                    onMinimize = { askClose = false; windowState.isMinimized = true },
                    onQuit = { exitApplication() },
                    onStay = { askClose = false },
                )
            }
        }
    }
}
