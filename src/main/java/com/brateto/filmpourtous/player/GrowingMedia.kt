package com.brateto.filmpourtous.player

import com.brateto.filmpourtous.data.Store
import uk.co.caprica.vlcj.media.callback.DefaultCallbackMedia

/**
 * Source de lecture qui lit le fichier en cours de téléchargement :
 * quand la lecture rattrape l'octet le plus avancé disponible,
 * elle attend que la suite arrive.
 */
class GrowingMedia(
    private val store: Store,
    private val itemId: String,
) : DefaultCallbackMedia(true) {

    private var raf: java.io.RandomAccessFile? = null
    private var position = 0L

    /** Vrai quand la lecture est en attente de la suite du téléchargement. */
    @Volatile
    var waiting = false

    /** Levé à la fermeture : tout accès disque s'arrête. */
    @Volatile
    var closed = false

    private fun available(): Long {
        val item = store.items.value[itemId] ?: return 0
        // Before completion, only the contiguous prefix is readable, even if later chunks already
        // exist.
        return if (item.complete) item.sizeBytes else item.contiguousBytes
    }

    override fun onGetSize(): Long = store.items.value[itemId]?.sizeBytes ?: 0L

    override fun onOpen(): Boolean {
        return try {
            raf = java.io.RandomAccessFile(store.videoFile(itemId), "r")
            position = 0L
            true
        } catch (_: Throwable) {
            false
        }
    }

    override fun onRead(buffer: ByteArray, bufferSize: Int): Int {
        var waitedMs = 0
        while (true) {
            if (closed) return -1
            val item = store.items.value[itemId] ?: throw java.io.IOException("item supprimé")
            val known = item.sizeBytes
            // Reaching a known size ends the stream with 0. A size of 0 (unknown) never ends here.
            if (known in 1..position) return 0
            val avail = available()
            if (position < avail) {
                waiting = false
                // Null when onOpen failed or onClose already ran.
                val f = raf ?: return -1
                f.seek(position)
                val n = f.read(buffer, 0, minOf(bufferSize.toLong(), avail - position).toInt())
                if (n <= 0) return 0
                position += n
                return n
            }
            // Pas encore arrivé : attendre qu'un octet de plus soit disponible
            if (item.complete) return 0
            waiting = true
            // Polls every 250 ms. Past 600,000 ms (2,400 polls, ten minutes), the read fails.
            Thread.sleep(250)
            waitedMs += 250
            if (waitedMs > 600_000) throw java.io.IOException("la suite n'arrive pas")
        }
    }

    override fun onSeek(offset: Long): Boolean {
        val item = store.items.value[itemId]
        // A seek beyond the readable prefix of an incomplete item is refused. Complete or missing
        // items accept any offset.
        if (item != null && !item.complete && offset > available()) return false
        position = offset
        return true
    }

    override fun onClose() {
        raf?.close()
        raf = null
    }
}
