/*
 * Stops and then releases the given player on whatever thread runs it. Each step swallows its own
 * errors, so release still runs if stop fails, and a null player does nothing.
 */
package com.brateto.filmpourtous.player

import uk.co.caprica.vlcj.player.embedded.EmbeddedMediaPlayer

internal class StopAndRelease(
    private val player: EmbeddedMediaPlayer?,
) : Runnable {
    override fun run() {
        try {
            player?.controls()?.stop()
        } catch (_: Throwable) {
        }
        try {
            player?.release()
        } catch (_: Throwable) {
        }
    }
}
