/*
 * Wraps a JSON-over-HTTP service in suspend functions that share one request path. Each call goes
 * through raw. It joins base and path and adds a bearer header when tokenProvider returns a token.
 * It runs the request on the IO dispatcher with the short-timeout client and returns the body
 * text, or throws ApiError for a non-2xx status. Public methods build request bodies, either with
 * the shared Json instance or as hand-written JSON strings, and decode responses into model types.
 * tokenProvider is called on every request, so a new token applies from the next call.
 */
package com.brateto.filmpourtous.data

import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class Api(baseUrl: String, private val tokenProvider: () -> String?) {
    val json = Json {
        ignoreUnknownKeys = true
        // With explicitNulls off, null properties are left out when encoding, and missing nullable
        // fields decode as null. ignoreUnknownKeys lets extra server fields pass.
        explicitNulls = false
        encodeDefaults = true
    }
    // Two clients: `http` with a long read timeout, and `calls` derived from it
    // with a short connect and call timeout, used for the API calls below.
    val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()
    private val calls = http.newBuilder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .callTimeout(20, TimeUnit.SECONDS)
        .build()
    /**
     * Trimming keeps paths, which all start with a slash, from producing a double slash: "host/"
     * plus "/v1/me" gives "host/v1/me".
     */
    val base = baseUrl.trimEnd('/')

    private suspend fun raw(method: String, path: String, body: String? = null): String =
        withContext(Dispatchers.IO) {
            val b = Request.Builder().url("$base$path")
            tokenProvider()?.let { b.header("Authorization", "Bearer $it") }
            val rb = body?.toRequestBody("application/json".toMediaType())
            // GET, and DELETE without a body, send no body. Any other method without a body gets
            // "{}", because OkHttp rejects POST and PUT with no body, so itemDone and notifyAck
            // post "{}".
            b.method(method, if (method == "GET" || (method == "DELETE" && rb == null)) null
                             else (rb ?: "{}".toRequestBody("application/json".toMediaType())))
            calls.newCall(b.build()).execute().use { r ->
                val text = r.body.string()
                if (!r.isSuccessful) throw ApiError(r.code, text)
                text
            }
        }

    suspend fun register(info: Map<String, String>): Registered =
        json.decodeFromString(raw("POST", "/v1/devices", json.encodeToString(info)))

    suspend fun me(): Me = json.decodeFromString(raw("GET", "/v1/me"))

    suspend fun meUpdate(info: Map<String, String>): Me =
        json.decodeFromString(raw("POST", "/v1/me", json.encodeToString(info)))

    suspend fun search(q: String): SearchResult =
        json.decodeFromString(
            raw("GET", "/v1/search?q=" + URLEncoder.encode(q, "UTF-8")))

    suspend fun detail(kind: String, id: Int, season: Int?): Detail =
        json.decodeFromString(
            raw("GET", "/v1/titles/$kind/$id" + (season?.let { "?season=$it" } ?: "")))

    suspend fun request(kind: String, id: Int, season: Int, episodes: List<Int>,
        playMin: Int?, readyMin: Int?,
    ): RemoteRequest = json.decodeFromString(raw("POST", "/v1/requests",
        """{"kind":"$kind","id":$id,"season":$season,"episodes":[${episodes.joinToString(",")}],"promised_play_min":$playMin,"promised_ready_min":$readyMin}"""))

    suspend fun cancel(requestId: String, watched: Boolean): Cancelled =
        json.decodeFromString(
            raw("POST", "/v1/requests/$requestId/cancel", """{"watched":$watched}"""))

    suspend fun requests(): Requests = json.decodeFromString(raw("GET", "/v1/requests"))

    /** Undecoded /v1/requests payload. */
    suspend fun requestsRaw(): String = raw("GET", "/v1/requests")

    /** Undecoded /v1/home payload. */
    suspend fun homeRaw(): String = raw("GET", "/v1/home")

    suspend fun hide(requestId: String) {
        raw("DELETE", "/v1/requests/$requestId")
    }

    suspend fun manifest(itemId: String): Manifest =
        json.decodeFromString(raw("GET", "/v1/items/$itemId/manifest"))

    suspend fun itemDone(itemId: String) {
        raw("POST", "/v1/items/$itemId/done")
    }

    /** Posts the batch as {"events": [...]}. */
    suspend fun events(batch: List<JsonObject>) {
        raw("POST", "/v1/events",
            json.encodeToString(mapOf("events" to batch)))
    }

    suspend fun notifyList(): NotifyList = json.decodeFromString(raw("GET", "/v1/notify"))

    suspend fun notifyAdd(kind: String, id: Int, title: String, season: Int) {
        raw("PUT", "/v1/notify",
            """{"kind":"$kind","id":$id,"season":$season,"title":${json.encodeToString(title)}}""")
    }

    suspend fun notifyRemove(kind: String, id: Int, season: Int) {
        raw("DELETE", "/v1/notify/$kind/$id?season=$season")
    }

    suspend fun notifyAck() {
        raw("POST", "/v1/notify/ack")
    }

    suspend fun referral(): Referral =
        json.decodeFromString(raw("GET", "/v1/referral"))

    suspend fun claim(code: String) {
        raw("POST", "/v1/referral/claim", """{"code":${json.encodeToString(code)}}""")
    }
}
