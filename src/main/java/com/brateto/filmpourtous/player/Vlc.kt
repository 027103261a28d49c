package com.brateto.filmpourtous.player

import uk.co.caprica.vlcj.factory.MediaPlayerFactory

object Vlc {
    /** VLC n'est chargé/initialisé qu'à la première demande. */
    val factory: MediaPlayerFactory? by lazy {
        try {
            MediaPlayerFactory("--no-video-title-show", "--quiet")
        } catch (_: Throwable) {
            null // VLC absent ou inutilisable
        }
    }

    /** Lance l'initialisation de VLC en arrière-plan. */
    fun warmUp() {
        // Reading factory runs the lazy init here. As a daemon, this thread never keeps the JVM
        // alive.
        Thread({ factory }, "vlc-init").apply {
            isDaemon = true
            start()
        }
    }
}
