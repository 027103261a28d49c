package com.brateto.filmpourtous.download

import com.brateto.filmpourtous.data.Api
import com.brateto.filmpourtous.data.ApiError
import com.brateto.filmpourtous.data.LocalItem
import com.brateto.filmpourtous.data.Store
import com.brateto.filmpourtous.telemetry.Telemetry
import com.brateto.filmpourtous.ui.Eta
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import okhttp3.Request
import java.io.RandomAccessFile
import java.util.concurrent.CancellationException

/**
 * Le cœur du mode hors-ligne : on récupère les tranches d'une vidéo.
 * Chaque tranche est ÉCRITE à une position DÉDIÉE dans le fichier, donc l'ordre
 * d'arrivée ne change rien : l'image est exactement l'original jusqu'au dernier octet.
 */
class Downloader(
    private val store: Store,
    private val api: Api,
    private val telemetry: Telemetry,
    private val metered: () -> Boolean,
    private val events: DownloadEvents,
    private val device: String,
) {
    companion object {
        private const val CHUNK = 16L * 1024 * 1024
        private const val SAFETY = 200L * 1024 * 1024
    }

    private val lock = Any()

    /** Échecs consécutifs par élément ; à partir de 3, une pause croissante. */
    private val failures = mutableMapOf<String, Int>()
    private val restUntil = mutableMapOf<String, Long>()

    /**
     * Un seul fichier à la fois : les passes s'enchaînent, jamais en parallèle.
     */
    suspend fun run() {
        // A shortage left from an earlier run is cleared so that this run does not stop straight
        // away.
        store.diskShort.value = 0
        var idle = 0
        loop@ while (currentCoroutineContext().isActive) {
            val paid = metered()
            val now = System.currentTimeMillis()
            val eligible = store.items.value.values.filter {
                Downloads.eligible(store, it, paid) && (restUntil[it.itemId] ?: 0L) <= now
            }

            if (eligible.isEmpty() || store.diskShort.value > 0) {
                // After three empty 3 s waits, the fourth empty check ends the loop.
                if (++idle > 3) break@loop
                delay(3_000)
                continue
            }
            idle = 0
            events.clearWaiting()

            // Une demande après l'autre ; dans chaque demande, dans l'ordre des
            // positions, jusqu'au premier élément qui avance.
            val byRequest = eligible.groupBy { it.requestId }
            for (group in byRequest.values) {
                group.sortedBy { it.position }
                    .firstOrNull { pass(it) > 0 }
                if (store.diskShort.value > 0) break
            }

            val all = store.items.value.values
                .filter { Downloads.eligible(store, it, metered()) }
            // The floor of 1 avoids dividing by zero when nothing is eligible.
            val total = all.sumOf { it.sizeBytes }.coerceAtLeast(1)
            val have = all.sumOf { it.contiguousBytes }
            events.progress(
                if (all.isEmpty()) "Téléchargements terminés" else "${all.size} en cours",
                if (all.isEmpty()) null else (have * 100 / total).toInt(),
            )
            delay(2_500)
        }

        if (store.diskShort.value > 0) {
            val need = "%.1f".format(store.diskShort.value / (1024.0 * 1024 * 1024))
            events.stopped("Plus de place sur $device", "Il manque $need Go. Libère de la place puis ouvre filmpourtous.")
        } else if (Downloads.waitingForWifi(store, metered()) > 0) {
            events.waitingForWifi()
        }
    }

    private suspend fun pass(item: LocalItem): Int = try {
        val got = step(item)
        failures.remove(item.itemId)
        got
    } catch (e: ApiError) {
        // HTTP 410 marks the item expired instead of pausing it, and its failure count is left
        // unchanged.
        if (e.code == 410) store.update(item.itemId) { it?.copy(expired = true) }
        else rest(item)
        0
    } catch (e: java.io.IOException) {
        // Plus de place = pas un aléa réseau : on signale ce qui manque.
        if (store.freeBytes() < SAFETY) {
            // The shortfall is the safety margin plus two chunks, minus free space. For example,
            // with 150 MiB free the shortfall is 200 + 32 − 150 = 82 MiB, which is later shown in
            // Go.
            store.diskShort.value = SAFETY + 2 * CHUNK - store.freeBytes()
        } else rest(item)
        0
    } catch (e: Exception) {
        // Cancellation is rethrown so that stopping the coroutine is not counted as a failure.
        if (e is CancellationException) throw e
        rest(item)
        0
    }

    private fun rest(item: LocalItem) {
        val n = (failures[item.itemId] ?: 0) + 1
        failures[item.itemId] = n
        if (n < 3) return
        // The pause grows by one minute per failure from the third one on: 3 failures give 60 s, 4
        // give 120 s, and it is capped at 300 s from 7 failures.
        restUntil[item.itemId] = System.currentTimeMillis() +
            (60_000L * (n - 2)).coerceAtMost(300_000L)
    }

    private suspend fun step(item: LocalItem): Int = coroutineScope {
        val m = api.manifest(item.itemId)

        // At most four chunks per pass, fetched two at a time, so eligibility and disk space are
        // checked again often.
        val todo = m.chunks.filter { it.n !in item.doneChunks }.take(4)
        val file = store.videoFile(item.itemId)
        var got = 0
        for (pair in todo.chunked(2)) {
            // L'élément a pu changer entre deux paires : on revérifie.
            val fresh = store.items.value[item.itemId] ?: break
            if (!Downloads.eligible(store, fresh, metered())) break
            val free = store.freeBytes()
            // Room is required for both chunks of the pair on top of the safety margin.
            if (free < SAFETY + 2 * m.chunk_bytes) {
                store.diskShort.value = SAFETY + 2 * m.chunk_bytes - free
                break
            }

            // Parallèle mais limité : deux tranches à la fois.
            val parts = pair.map { c ->
                async {
                    val body = api.http.newCall(Request.Builder().url(c.url).build())
                        .execute().use { r ->
                            if (!r.isSuccessful) throw java.io.IOException("tranche ${c.n}: HTTP ${r.code}")
                            r.body.bytes()
                        }
                    // ÉCRIRE À SA PLACE, pas ajouter : c'est ça qui rend l'image
                    // fidèle à l'octet quel que soit l'ordre des retours.
                    synchronized(lock) {
                        RandomAccessFile(file, "rw").use {
                            // The offset comes from the chunk number. Chunk 3 with 16 MiB chunks
                            // lands at byte 50331648, whatever order the responses arrive in.
                            it.seek(c.n.toLong() * m.chunk_bytes)
                            it.write(body)
                        }
                    }
                    c.n
                }
            }.awaitAll()

            for (n in parts) {
                got += 1
                store.update(item.itemId) {
                    it?.let {
                        val done = it.doneChunks + n
                        var c = 0
                        // The contiguous prefix stops at the first missing chunk. With chunks {0,
                        // 1, 3} done, c = 2, so only 2 × chunk_bytes count as playable. The cap
                        // handles a shorter last chunk.
                        while (c in done) c += 1
                        val size = m.size_bytes ?: it.sizeBytes
                        it.copy(
                            sizeBytes = size, chunkBytes = m.chunk_bytes, doneChunks = done,
                            contiguousBytes = (c * m.chunk_bytes).coerceAtMost(size),
                        )
                    }
                }
            }
        }

        val cur = store.items.value[item.itemId] ?: return@coroutineScope got
        val name = cur.title + if (cur.label.isNotEmpty()) " · ${cur.label.substringBefore(" · ")}" else ""

        // Notifier le playable ici : l'attente est estimée avec les débits mesurés.
        val wait = Eta.playWaitSeconds(cur.sizeBytes, cur.contiguousBytes, cur.runtimeMin, Eta.safeRate(store.rates))
        if (!cur.complete && cur.sizeBytes > 0 && wait <= 0
            && store.markNotified("play-${cur.itemId}")
        ) {
            events.ready("Tu peux regarder $name", "Le reste continue de se télécharger", cur.itemId.hashCode())
            telemetry.track("item_playable", "title" to cur.title, "item" to cur.label)
        }

        // Tout le fichier est là : on le marque complet puis on prévient le serveur.
        if (!m.complete || m.chunks.isEmpty()) return@coroutineScope got
        if (!m.chunks.all { it.n in cur.doneChunks }) return@coroutineScope got

        // Seulement APRÈS avoir écrit chaque tranche qui compose le fichier.
        store.update(item.itemId) { it?.copy(contiguousBytes = it.sizeBytes, complete = true) }

        if (store.markNotified("done-${cur.itemId}")) {
            events.ready("$name est prêt", "Disponible sans internet", cur.itemId.hashCode())
        }
        telemetry.track("item_offline_ready", "title" to cur.title, "item" to cur.label)
        // If notifying the server fails, the item stays complete but not delivered.
        if (runCatching { api.itemDone(item.itemId) }.isSuccess) {
            store.update(item.itemId) { it?.copy(reportedDone = true) }
        }
        got
    }

}
