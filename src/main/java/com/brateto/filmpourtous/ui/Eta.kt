package com.brateto.filmpourtous.ui

import com.brateto.filmpourtous.data.Estimate
import java.time.OffsetDateTime
import kotlin.math.ceil
import kotlin.math.max

/**
 * Arithmétique des temps d'attente affichés, en minutes.
 */
object Eta {
    // Débit par défaut (octets/s) tant qu'il y a moins de 3 mesures.
    const val DEFAULT_RATE = 500_000.0
    private const val CHUNK = 16 * 1024 * 1024L

    // Paliers affichables, en minutes.
    private val STEPS = intArrayOf(
        1, 2, 3, 4, 5, 6, 8, 10, 12, 15, 20, 25, 30, 40, 45, 60, 75, 90, 105,
        120, 150, 180, 210, 240, 300, 360, 480, 600, 720, 1080, 1440,
    )

    fun safeRate(rates: List<Double>): Double {
        if (rates.size < 3) return DEFAULT_RATE
        val s = rates.sorted()
        // 20th percentile, rounded down: 5 rates give index 1, the second slowest. At least 3
        // rates keeps the index in range.
        val i = (s.size * 0.2).toInt()
        return s[i] * 0.8 // p20, marge 0,8
    }

    /** Arrondi au palier affichable supérieur (à l'heure au-delà du dernier). */
    fun niceUp(minutes: Double): Int {
        // Anything under one minute counts as one, and 1.1 becomes 2 before a step is picked.
        val m = ceil(max(minutes, 1.0)).toInt()
        for (s in STEPS) if (s >= m) return s
        // Past 1440, round up to whole hours: 1441 gives 1500.
        return ceil(m.toDouble() / 60).toInt() * 60
    }

    /**
     * Attente de lecture en secondes : le plus long entre le temps d'avoir
     * 1/20 du fichier et le temps pour que le reste arrive avant la fin d'une
     * lecture de runtime×0,9.
     */
    fun playWaitSeconds(bytes: Long, have: Long, runtimeMin: Int?, rate: Double, episode: Boolean = false): Double {
        // A missing runtime means 30 min for an episode, 80 otherwise; 80 gives 4320 s.
        val runtime = (runtimeMin ?: (if (episode) 30 else 80)) * 60.0 * 0.9
        // bytes / 20 is integer division. The wait is zero once have reaches that twentieth.
        val toFirst = max(0.0, ((bytes / 20) - have) / rate)
        // Negative when the download outruns playback.
        val ahead = ((bytes - have) / rate) - runtime
        return max(toFirst, ahead)
    }

    /**
     * Minutes avant lecture : l'estimation serveur plus deux blocs au débit
     * du téléphone, ou l'attente côté téléphone si elle est plus longue.
     */
    fun playMin(est: Estimate, firstItemBytes: Long, runtimeMin: Int?, rates: List<Double>, episode: Boolean = false): Int {
        val rate = safeRate(rates)
        val phone = playWaitSeconds(firstItemBytes, 0, runtimeMin, rate, episode) / 60
        // Two 16 MiB chunks at the default rate: 33,554,432 / 500,000 ≈ 67 s ≈ 1.1 min.
        return niceUp(max(est.play_min + 2 * CHUNK / rate / 60, phone))
    }

    /** Minutes avant que le fichier entier soit là. */
    fun readyMin(est: Estimate, bytes: Long, rates: List<Double>): Int {
        val rate = safeRate(rates)
        return niceUp(max(est.ready_min + 2 * CHUNK / rate / 60, (bytes / rate) / 60))
    }

    /**
     * Temps serveur restant d'un job depuis createdAt, écoulé soustrait :
     * 2 min une fois la promesse dépassée, la promesse entière si la date
     * est absente ou illisible.
     */
    fun serverLeftMin(createdAt: String?, promisedMin: Int?): Double {
        val promised = (promisedMin ?: 3).toDouble()
        val start = createdAt?.let {
            runCatching { OffsetDateTime.parse(it).toInstant().toEpochMilli() }.getOrNull()
        } ?: return promised
        val left = promised - (System.currentTimeMillis() - start) / 60000.0
        // Overdue jobs show 2 minutes rather than zero or a negative.
        return if (left <= 0) 2.0 else left
    }

    /**
     * Débit mesuré × 0,8 s'il y en a un, sinon [safeRate].
     */
    fun liveRate(measured: Double, rates: List<Double>): Double =
        if (measured > 0) measured * 0.8 else safeRate(rates)
}
