/*
 * Queues events offline in a JSON-lines file: track appends one object per call, and flush sends
 * up to the 400 oldest lines through api.events, removing them only once the send succeeds, while
 * a failure leaves the file for retry.
 */
package com.brateto.filmpourtous.telemetry

import com.brateto.filmpourtous.data.Api
import java.io.File
import java.time.Instant
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * File JSONL persistante hors-ligne. [track] ecrit une ligne, [flush] envoie
 * un lot a l'API puis vide uniquement les lignes de ce lot.
 */
class Telemetry(dir: File, private val api: Api) {
    private val file = File(dir, "events.jsonl")
    /**
     * Shared by track and flush, so a line appended mid-flush is never lost when flush rewrites
     * the file.
     */
    private val mutex = Mutex()

    suspend fun track(name: String, vararg props: Pair<String, Any?>) = mutex.withLock {
        val e = buildJsonObject {
            put("name", name)
            put("at", Instant.now().toString())
            put("props", buildJsonObject {
                props.forEach { (k, v) ->
                    when (v) {
                        // Null values are skipped, so the key is absent rather than JSON null.
                        null -> Unit
                        is Number -> put(k, JsonPrimitive(v))
                        is Boolean -> put(k, v)
                        else -> put(k, v.toString())
                    }
                }
            })
        }
        file.appendText(e.toString() + "\n")
    }

    suspend fun flush() {
        mutex.withLock {
            if (!file.exists()) return@withLock
            val lines = file.readLines().filter { it.isNotBlank() }
            if (lines.isEmpty()) return@withLock
            // Unparseable lines are left out of the batch, yet a successful send still removes
            // them with the other 400.
            val batch = lines.take(400).mapNotNull {
                runCatching { api.json.parseToJsonElement(it).jsonObject }.getOrNull()
            }
            // If none of the 400 parse, they are discarded without any send.
            if (batch.isEmpty()) {
                // lignes illisibles : on les purge
                file.writeText(lines.drop(400).joinToString("\n", postfix = "\n"))
                return@withLock
            }
            val sent = runCatching { api.events(batch) }
            if (sent.isSuccess) {
                val rest = lines.drop(minOf(400, lines.size))
                if (rest.isEmpty()) file.delete()
                else file.writeText(rest.joinToString("\n", postfix = "\n"))
            }
        }
    }
}
