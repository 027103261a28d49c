/*
 * Receives decoded video frames from a vlcj media player and publishes them as a Compose image.
 * The format callback sizes a byte array and a BGRA image description for each resolution and
 * requests 32-bit frames. The render callback copies each frame into that array and hands it to
 * the Swing event thread, which installs the pixels into one reused Bitmap and updates the
 * observable image. Frames are dropped until the format callback has run.
 */
package com.brateto.filmpourtous.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asComposeImageBitmap
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.SwingUtilities
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.ImageInfo
import uk.co.caprica.vlcj.player.base.MediaPlayer
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.BufferFormat
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.BufferFormatCallback
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.RenderCallback
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.format.RV32BufferFormat

internal class Frames {
    @Volatile var width = 0
    @Volatile var height = 0
    @Volatile private var bytes = ByteArray(0)
    @Volatile private var info: ImageInfo? = null
    private val bitmap = Bitmap()
    private val pending = AtomicBoolean(false)

    var image by mutableStateOf<ImageBitmap?>(null)

    val format = object : BufferFormatCallback {
        override fun getBufferFormat(w: Int, h: Int): BufferFormat {
            // Four bytes per pixel; for example, 1920 × 1080 gives 8,294,400 bytes.
            bytes = ByteArray(w * h * 4)
            info = ImageInfo(w, h, ColorType.BGRA_8888, ColorAlphaType.OPAQUE)
            width = w
            height = h
            return RV32BufferFormat(w, h)
        }

        override fun allocatedBuffers(buffers: Array<ByteBuffer>) {}
    }

    val render = object : RenderCallback {
        override fun display(
            mp: MediaPlayer,
            nativeBuffers: Array<ByteBuffer>,
            bufferFormat: BufferFormat,
        ) {
            val i = info ?: return
            val b = bytes
            // Skips the frame when the array and the description disagree on size, as they can
            // while getBufferFormat is between its assignments.
            if (b.size != i.width * i.height * 4) return
            // N'empile pas : si la précédente image n'est pas encore
            // affichée, on saute celle-ci (la vidéo reste fluide)
            if (!pending.compareAndSet(false, true)) return
            nativeBuffers[0].rewind()
            // Copies at most the array's size, so a larger native buffer is truncated instead of
            // overflowing the array.
            nativeBuffers[0].get(b, 0, minOf(b.size, nativeBuffers[0].remaining()))
            SwingUtilities.invokeLater {
                try {
                    // Row stride is width × 4 bytes. The pending flag keeps display from refilling
                    // this array until this block has finished.
                    if (bitmap.installPixels(i, b, i.width * 4)) {
                        image = bitmap.asComposeImageBitmap()
                    }
                } finally {
                    // Runs in finally so a failed install still clears the flag; otherwise every
                    // later frame would be skipped.
                    pending.set(false)
                }
            }
        }
    }
}
