package com.brateto.filmpourtous.player

import androidx.compose.runtime.DisposableEffectResult
import uk.co.caprica.vlcj.player.embedded.EmbeddedMediaPlayer

internal class PlayerDisposable(
    private val media: GrowingMedia,
    private val player: EmbeddedMediaPlayer,
) : DisposableEffectResult {
    /**
     * closed is set first, so an onRead polling for more data returns -1 before the native player
     * is released.
     */
    override fun dispose() {
        // Arrête tout accès disque, puis arrête + libère le lecteur
        // natif hors du thread UI.
        media.closed = true
        Thread(
            StopAndRelease(player),
            "vlc-stop",
        ).start()
    }
}
