/*
 * Plays one stored item in a full-window Compose surface driven by a VLC embedded player, drawing
 * its frames on a Canvas under controls that hide themselves. A DisposableEffect builds the player
 * once per item, starts it at the saved position and hands player and media to a disposable for
 * teardown. A LaunchedEffect then polls the player every 250 ms into Compose state (time, length,
 * paused, waiting), and that state drives the overlay. Keys, taps, drags and buttons all go
 * through seekBy, setVolume and togglePause, and any input resets lastMove so the controls come
 * back. Closing saves the position and the furthest watched fraction in the store before passing
 * the percentage to onClose.
 */
package com.brateto.filmpourtous.player

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brateto.filmpourtous.DesktopHost
import com.brateto.filmpourtous.platform.BackHandler
import com.brateto.filmpourtous.platform.LocalHost
import com.brateto.filmpourtous.ui.Fpt
import com.brateto.filmpourtous.ui.BtnKind
import com.brateto.filmpourtous.ui.Icons
import com.brateto.filmpourtous.ui.Btn
import com.brateto.filmpourtous.ui.IconBtn
import com.brateto.filmpourtous.ui.Spinner
import java.util.prefs.Preferences
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlin.math.roundToInt
import uk.co.caprica.vlcj.player.embedded.EmbeddedMediaPlayer

/**
 * Formats milliseconds as m:ss, or as h:mm:ss from one hour on, and clamps negative input to zero.
 * For example, 3_725_000 ms gives s = 3725 and "1:02:05", while 65_000 ms gives "1:05".
 */
private fun clock(ms: Long): String {
    val s = (ms / 1000).coerceAtLeast(0)
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60)
    else "%d:%02d".format(s / 60, s % 60)
}

@Composable
fun DesktopPlayer(
    itemId: String,
    online: Boolean,
    stoppedReason: () -> String?,
    onClose: (Int) -> Unit,
) {
    // Works only under a DesktopHost, because any other host makes this cast throw.
    val host = LocalHost.current as DesktopHost
    val store = host.store
    val items by store.items.collectAsState()
    // Null when the store has no entry for itemId; the title then shows nothing and the readable
    // fraction is 0.
    val item = items[itemId]

    val frames = remember { Frames() }
    val media = remember { GrowingMedia(store, itemId) }
    var player by remember { mutableStateOf<EmbeddedMediaPlayer?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var time by remember { mutableLongStateOf(0L) }
    var length by remember { mutableLongStateOf(0L) }
    var paused by remember { mutableStateOf(false) }
    var waiting by remember { mutableStateOf(false) }
    var controls by remember { mutableStateOf(true) }
    val prefs = remember { Preferences.userRoot().node("filmpourtous") }
    // The volume is kept in user preferences under "volume", with 100 as the default, and
    // setVolume writes every change back.
    var volume by remember { mutableStateOf(prefs.getInt("volume", 100)) }
    // Holds the seek-bar fraction (0 to 1) while a drag is under way. When it is null, the bar and
    // the clock show the polled position instead.
    var dragging by remember { mutableStateOf<Float?>(null) }
    // The poll loop hides the controls 3 s after this timestamp, but only while playing.
    var lastMove by remember { mutableLongStateOf(System.currentTimeMillis()) }
    val focus = remember { FocusRequester() }

    // Part de la durée déjà vue, en pourcentage (0 à 100).
    fun pct() = if (length > 0) (time * 100 / length).toInt().coerceIn(0, 100) else 0

    fun close() {
        // Prefers the player's live time over the polled value, which can be up to 250 ms old.
        val pos = player?.status()?.time() ?: time
        // Blocks until the store update finishes, so the saved position is stored before
        // fullscreen ends and onClose runs.
        runBlocking {
            store.update(itemId) {
                // watchedMax only grows: at 42 % it becomes 0.42 only if the stored value is
                // lower. A missing item stays null.
                it?.copy(positionMs = pos, watchedMax = maxOf(it.watchedMax, pct() / 100f))
            }
        }
        host.fullscreen.value = false
        onClose(pct())
    }
    BackHandler {
        close()
    }

    // Keyed on itemId, so a new id disposes the old player and builds a fresh one.
    DisposableEffect(itemId) {
        val factory = Vlc.factory
        // With no factory, the error text is shown and player stays null, so the poll loop returns
        // at once.
        if (factory == null) error = "VLC est introuvable sur cet ordinateur."
        val mp = factory?.mediaPlayers()?.newEmbeddedMediaPlayer()
        if (mp != null) {
            // VLC renders through frames.format and frames.render; the Canvas below draws
            // frames.image.
            mp.videoSurface().set(
                factory.videoSurfaces().newVideoSurface(frames.format, frames.render, true),
            )
            // Reads the store directly because this runs once per item. The player resumes only
            // past 5 s: 4_000 ms starts at 0, and 125_400 ms gives start-time=125, since whole
            // seconds are truncated.
            val start = store.items.value[itemId]?.positionMs ?: 0L
            // Asks VLC for a French audio track and no subtitle track.
            mp.media().play(
                media, ":audio-language=fr,fre,fra", ":sub-track=-1",
                if (start > 5000) ":start-time=${start / 1000}" else ":start-time=0",
            )
            mp.audio().setVolume(volume)
            // Setting player starts the polling LaunchedEffect keyed on it.
            player = mp
        }
        // GrowingMedia is closed first, then VLC stops and is released off the UI thread, so a
        // read waiting for data cannot freeze the window.
        if (mp != null) PlayerDisposable(media, mp) else onDispose { }
    }

    LaunchedEffect(player) {
        val p = player ?: return@LaunchedEffect
        // Focus is needed for the key handler, and a failed request is ignored.
        try { focus.requestFocus() } catch (_: Throwable) {}
        while (true) {
            // Negative readings from VLC become 0, so the clock and bar never go below the start.
            time = p.status().time().coerceAtLeast(0)
            length = p.status().length().coerceAtLeast(0)
            paused = !p.status().isPlaying()
            waiting = media.waiting
            // Paused playback keeps the controls visible.
            if (System.currentTimeMillis() - lastMove > 3000 && !paused) controls = false
            delay(250)
        }
    }

    fun seekBy(ms: Long) {
        val p = player ?: return
        val latest = store.items.value[itemId]
        // Sans le fichier complet, on ne saute pas au-delà de ce qui est déjà reçu d'un seul tenant.
        val maxMs = if (latest != null && !latest.complete && latest.sizeBytes != 0L && length != 0L)
            // Caps seeks 5 s short of the contiguous data. For example, a 3_600_000 ms film with
            // 500 of 1000 MB received gives 1_800_000 − 5000 = 1_795_000 ms. If little has
            // arrived, the cap goes negative and maxOf turns it into 0.
            length * latest.contiguousBytes / latest.sizeBytes - 5000 else length
        // The target becomes the shown time at once, so quick presses add up before the next poll.
        time = (time + ms).coerceIn(0L, maxOf(0L, maxMs))
        p.controls().setTime(time)
    }
    fun setVolume(v: Int) {
        // Keys and the volume button allow 0 to 150, while the volume bar only produces 0 to 100.
        volume = v.coerceIn(0, 150)
        player?.audio()?.setVolume(volume)
        prefs.putInt("volume", volume)
    }
    fun togglePause() {
        // The pause control toggles playback; the paused flag follows on the next poll.
        player?.controls()?.pause()
        lastMove = System.currentTimeMillis(); controls = true
    }

    Box(
        Modifier.fillMaxSize().background(Color.Black)
            .focusRequester(focus).focusable()
            .onKeyEvent { e ->
                if (e.type != KeyEventType.KeyDown) return@onKeyEvent false
                lastMove = System.currentTimeMillis(); controls = true
                when (e.key) {
                    Key.Spacebar, Key.K -> { togglePause(); true }
                    Key.DirectionRight -> { seekBy(10_000); true }
                    Key.DirectionLeft -> { seekBy(-10_000); true }
                    Key.DirectionUp -> { setVolume(volume + 10); true }
                    Key.DirectionDown -> { setVolume(volume - 10); true }
                    // Unmuting always restores 100, not the previous level.
                    Key.M -> { setVolume(if (volume > 0) 0 else 100); true }
                    Key.F -> { host.toggleFullscreen(); true }
                    else -> false
                }
            }
            .pointerInput(Unit) {
                // Because a double-tap handler is set, a single tap waits until a double tap is
                // ruled out before it toggles pause.
                detectTapGestures(
                    onDoubleTap = { host.toggleFullscreen() },
                    onTap = { togglePause() },
                )
            }
            .pointerInput(Unit) {
                // Tout mouvement du pointeur réaffiche les commandes.
                awaitPointerEventScope {
                    while (true) {
                        // Events are only observed and not consumed, so the tap detector still
                        // receives them.
                        awaitPointerEvent()
                        lastMove = System.currentTimeMillis(); controls = true
                    }
                }
            },
    ) {
        val img = frames.image
        Canvas(Modifier.fillMaxSize()) {
            if (img == null) return@Canvas
            if (img.width == 0 || img.height == 0) return@Canvas
            // Scales the frame to fit inside the box, keeping its aspect ratio. For example,
            // 1920×1080 in 1000×1000 gives s ≈ 0.52 and a 1000×562.5 image, placed about 219 px
            // from the top.
            val s = minOf(size.width / img.width, size.height / img.height)
            val w = img.width * s; val h = img.height * s
            drawImage(
                img,
                srcSize = IntSize(img.width, img.height),
                dstOffset = IntOffset(((size.width - w) / 2).roundToInt(), ((size.height - h) / 2).roundToInt()),
                dstSize = IntSize(w.roundToInt(), h.roundToInt()),
            )
        }
        error?.let { Text(it, Modifier.align(Alignment.Center).padding(24.dp), style = Fpt.body.copy(color = Color.White)) }

        // L'attente n'est pas noire : on sait ce qu'on attend.
        if (waiting && error == null) Column(
            Modifier.align(Alignment.Center),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spinner(40.dp)
            Text(
                stoppedReason() ?: if (online) "La suite arrive…" else "Pas de connexion",
                Modifier.padding(top = 12.dp), style = Fpt.body.copy(color = Color.White),
            )
        }

        // The top bar stays up while paused or waiting, even after the idle timeout.
        if (controls || paused || waiting) {
            Row(
                Modifier.align(Alignment.TopStart).fillMaxWidth()
                    .background(Color(0x99000000)).padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconBtn(Icons.back, "Fermer le lecteur", tint = Color.White, onClick = { close() })
                Text(
                    listOfNotNull(item?.title, item?.label?.takeIf { it.isNotEmpty() }).joinToString(" · "),
                    Modifier.weight(1f).padding(start = 8.dp),
                    maxLines = 1,
                    style = Fpt.label.copy(color = Color.White, fontSize = 16.sp),
                )
                Btn(
                    if (host.fullscreen.value) "Quitter le plein écran" else "Plein écran",
                    BtnKind.Soft,
                ) { host.toggleFullscreen() }
            }
        }

        if (controls || paused || waiting) Column(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                .background(Color(0x99000000)).padding(horizontal = 16.dp, vertical = 10.dp),
        ) {
            // Part du fichier lisible d'un seul tenant : la barre de progression s'y arrête.
            // Lue par un état : un glissement en cours la voit grandir sans repartir de zéro.
            val got by rememberUpdatedState(item?.let { if (!it.complete && it.sizeBytes != 0L) it.contiguousBytes.toFloat() / it.sizeBytes else 1f } ?: 0f)
            val played = if (length > 0) time.toFloat() / length else 0f
            val shown = dragging ?: played
            // Keeps any target 1 % short of the readable part: got 0.25 allows at most 0.24, and
            // got 0 allows only 0.
            fun limit(f: Float) = f.coerceIn(0f, maxOf(0f, got - 0.01f))

            Canvas(
                Modifier.fillMaxWidth().height(28.dp).pointerHoverIcon(PointerIcon.Hand)
                    .pointerInput(length, got) {
                        // A tap seeks the player directly, and the bar moves on the next poll. The
                        // keys restart the detector whenever length or got change.
                        detectTapGestures { offset -> player?.controls()?.setTime((length * limit(offset.x / size.width)).toLong()) }
                    }
                    .pointerInput(Unit) {
                        // While dragging, only the thumb moves; the player seeks once, at release,
                        // to length × fraction.
                        detectHorizontalDragGestures(
                            onDragStart = { offset -> dragging = limit(offset.x / size.width) },
                            onHorizontalDrag = { change, _ -> dragging = limit(change.position.x / size.width) },
                            onDragEnd = { dragging?.let { player?.controls()?.setTime((length * it).toLong()) }; dragging = null },
                            onDragCancel = { dragging = null },
                        )
                    },
            ) {
                val y = size.height / 2; val th = 8.dp.toPx()
                drawLine(Color(0x55FFFFFF), Offset(0f, y), Offset(size.width, y), th)
                // Three layers: the full track, the readable part up to got, and the played or
                // dragged part in orange.
                drawLine(Color(0xAAFFFFFF), Offset(0f, y), Offset(size.width * got, y), th)
                drawLine(Fpt.orange, Offset(0f, y), Offset(size.width * shown, y), th)
                drawCircle(Fpt.orange, 8.dp.toPx(), Offset(size.width * shown, y))
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Btn(if (paused) "Lecture" else "Pause", BtnKind.Primary) { togglePause() }
                Btn("−10 s", BtnKind.Soft) { seekBy(-10_000) }
                Btn("+10 s", BtnKind.Soft) { seekBy(10_000) }
                Text(
                    "${clock(dragging?.let { (length * it).toLong() } ?: time)} / ${clock(length)}",
                    style = Fpt.meta.copy(color = Color.White),
                )
                Spacer(Modifier.weight(1f))
                Btn(if (volume == 0) "Son coupé" else "Son $volume\u00A0%", BtnKind.Soft) {
                    setVolume(if (volume > 0) 0 else 100)
                }
                Canvas(
                    Modifier.width(110.dp).height(28.dp).pointerHoverIcon(PointerIcon.Hand)
                        .pointerInput(Unit) {
                            // Maps the tap position to 0 to 100; setVolume clamps anything outside
                            // that range.
                            detectTapGestures { offset -> setVolume((offset.x / size.width * 100).roundToInt()) }
                        }
                        .pointerInput(Unit) {
                            detectHorizontalDragGestures { change, _ -> setVolume((change.position.x / size.width * 100).roundToInt()) }
                        },
                ) {
                    val y = size.height / 2
                    drawLine(Color(0x55FFFFFF), Offset(0f, y), Offset(size.width, y), 6.dp.toPx())
                    // The fill stops at full width for volumes above 100.
                    drawLine(Color.White, Offset(0f, y), Offset(size.width * minOf(1f, volume / 100f), y), 6.dp.toPx())
                }
            }
            Text(
                "Clic : pause · double-clic ou F : plein écran · ← → : 10 s · ↑ ↓ : son · Échap : fermer",
                Modifier.padding(top = 6.dp), style = Fpt.meta.copy(color = Color(0xAAFFFFFF), fontSize = 12.sp),
            )
        }
    }
}
