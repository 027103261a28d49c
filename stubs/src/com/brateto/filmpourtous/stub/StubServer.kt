// STAND-IN: a small working replacement for the filmpourtous server, which can't be had here.
// Written from the app's callers (data/Api.kt, DesktopHost.watchNetwork, Downloader's chunk URLs,
// AppUpdateDownloader); state lives in memory. Start it with the README's command.
package com.brateto.filmpourtous.stub

import com.brateto.filmpourtous.data.AppUpdate
import com.brateto.filmpourtous.data.Cancelled
import com.brateto.filmpourtous.data.Card
import com.brateto.filmpourtous.data.Chunk
import com.brateto.filmpourtous.data.Detail
import com.brateto.filmpourtous.data.Episode
import com.brateto.filmpourtous.data.Estimate
import com.brateto.filmpourtous.data.Home
import com.brateto.filmpourtous.data.Manifest
import com.brateto.filmpourtous.data.Me
import com.brateto.filmpourtous.data.NotifyItem
import com.brateto.filmpourtous.data.NotifyList
import com.brateto.filmpourtous.data.Promised
import com.brateto.filmpourtous.data.Queue
import com.brateto.filmpourtous.data.Referral
import com.brateto.filmpourtous.data.Registered
import com.brateto.filmpourtous.data.RemoteItem
import com.brateto.filmpourtous.data.RemoteRequest
import com.brateto.filmpourtous.data.Requests
import com.brateto.filmpourtous.data.SearchResult
import com.brateto.filmpourtous.data.SeasonDetail
import com.brateto.filmpourtous.data.SeasonRef
import com.brateto.filmpourtous.data.ServerProgress
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.Normalizer
import java.time.Instant
import java.time.ZoneOffset
import java.util.UUID
import java.util.concurrent.Executors
import java.util.jar.JarOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

@Serializable
data class StubEpisode(val n: Int, val name: String, val runtime: Int? = null)

@Serializable
data class StubSeason(val n: Int, val status: String, val airing: Boolean = false, val episodes: List<StubEpisode> = emptyList())

@Serializable
data class StubTitle(
    val kind: String, val id: Int, val title: String, val year: String? = null,
    val genres: List<String> = emptyList(), val runtime: Int? = null, val overview: String = "",
    val status: String = "available", val trailer: String? = null,
    /** An "unreleased" title turns available this many seconds after the stub starts. */
    val release_after_s: Int? = null,
    val seasons: List<StubSeason> = emptyList(),
)

@Serializable
data class Catalogue(val titles: List<StubTitle>)

/** The server's tunables; the defaults suit a person trying the app. */
data class StubConfig(
    val video: File,
    val catalogue: File,
    val startTickets: Int = 3,
    /** Seconds a "checking" title or season stays so after its first look. */
    val checkSeconds: Int = 20,
    /** Seconds a request stays "queued" before the server starts preparing it. */
    val prepSeconds: Int = 3,
    /** Bytes per second at which the server makes each item available; 0 means at once. */
    val bytesPerSecond: Long = 0,
    val chunkBytes: Long = 256 * 1024,
    /** A newer version to offer through /v1/me, and the jar its zip holds. */
    val updateVersion: Int? = null,
    val updateJar: File? = null,
    val claimWindowMs: Long = 7 * 24 * 3600_000L,
)

class StubServer(private val cfg: StubConfig, port: Int = 0) {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; explicitNulls = false }
    private val titles = json.decodeFromString(Catalogue.serializer(), cfg.catalogue.readText()).titles
    private val startedAt = System.currentTimeMillis()
    private val size = cfg.video.length()

    private class Device(val id: String, var token: String, val installId: String?, var tickets: Int, val code: String) {
        val registeredAt = System.currentTimeMillis()
        var claimedCode: String? = null
        var rewardPending = false
        val notify = linkedMapOf<String, NotifyItem>()
    }
    private class Req(val id: String, val device: Device, val title: StubTitle, val season: Int?, val episodes: List<StubEpisode>,
                      val promised: Promised) {
        val createdAt = System.currentTimeMillis()
        var hidden = false
        var cancelled = false
    }

    private val devices = mutableListOf<Device>()
    private val requests = linkedMapOf<String, Req>()
    private val firstLook = mutableMapOf<String, Long>()
    val events = mutableListOf<JsonObject>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port: Int get() = server.address.port

    init {
        server.executor = Executors.newFixedThreadPool(8)
        server.createContext("/") { ex -> runCatching { handle(ex) }.onFailure { reply(ex, 500, "\"${it.message}\"") }; ex.close() }
    }

    fun start() = apply { server.start() }
    fun stop() = server.stop(0)

    private fun now() = System.currentTimeMillis()
    private fun norm(s: String) = Normalizer.normalize(s, Normalizer.Form.NFD).replace(Regex("\\p{M}"), "").lowercase()

    /** A title's (or season's) status at this moment: checking ends, releases come. */
    private fun status(t: StubTitle, s: StubSeason? = null): String {
        val base = s?.status ?: t.status
        val key = "${t.kind}-${t.id}-${s?.n ?: 0}"
        return when {
            base == "checking" -> {
                val since = firstLook[key] ?: return "checking"
                if (now() - since >= cfg.checkSeconds * 1000L) "available" else "checking"
            }
            base == "unreleased" && s == null && t.release_after_s != null &&
                now() - startedAt >= t.release_after_s * 1000L -> "available"
            else -> base
        }
    }
    private fun titleStatus(t: StubTitle) =
        if (t.kind == "tv") t.seasons.map { status(t, it) }.let { if ("available" in it) "available" else it.firstOrNull() ?: "missing" }
        else status(t)

    private fun estimate(items: Int) = Estimate(play_min = 1, ready_min = 2, bytes = size * items, first_item_bytes = size)
    private fun card(t: StubTitle) = Card(t.kind, t.id, t.title, t.year, status = titleStatus(t),
        estimate = estimate(if (t.kind == "tv") t.seasons.firstOrNull()?.episodes?.size ?: 1 else 1))

    private fun queue(key: String): Queue {
        val left = ((firstLook[key] ?: now()) + cfg.checkSeconds * 1000L - now()).coerceAtLeast(0) / 1000
        return Queue(ahead = (left / 5).toInt(), eta_s = left.toInt())
    }

    private fun detail(t: StubTitle, seasonN: Int?): Detail {
        val s = if (t.kind == "tv") t.seasons.firstOrNull { it.n == seasonN } ?: t.seasons.first() else null
        val key = "${t.kind}-${t.id}-${s?.n ?: 0}"
        firstLook.putIfAbsent(key, now())
        val st = status(t, s)
        val q = if (st == "checking") queue(key) else null
        return Detail(
            t.kind, t.id, t.title, t.year, t.overview, t.genres, runtime = t.runtime, status = if (s == null) st else titleStatus(t),
            estimate = if (s == null) estimate(1) else null, trailer = t.trailer, queue = if (s == null) q else null,
            seasons = t.seasons.map { SeasonRef(it.n, status(t, it), it.airing) },
            season = s?.let { SeasonDetail(it.n, st, estimate(it.episodes.size), it.episodes.map { e -> Episode(e.n, e.name, e.runtime) }, q, it.airing) },
        )
    }

    private fun itemIds(r: Req) = if (r.episodes.isEmpty()) listOf("${r.id}-0") else r.episodes.map { "${r.id}-${it.n}" }

    /** Bytes of an item that the server has ready now. */
    private fun available(r: Req): Long {
        val since = now() - r.createdAt - cfg.prepSeconds * 1000L
        if (since < 0) return 0
        return if (cfg.bytesPerSecond <= 0) size else (since * cfg.bytesPerSecond / 1000).coerceAtMost(size)
    }
    private fun chunksReady(avail: Long) = if (avail >= size) ((size + cfg.chunkBytes - 1) / cfg.chunkBytes).toInt() else (avail / cfg.chunkBytes).toInt()

    private fun remote(r: Req): RemoteRequest {
        val avail = available(r)
        val status = when { avail <= 0 -> "queued"; avail < size -> "downloading"; else -> "done" }
        val items = itemIds(r).mapIndexed { i, id ->
            val e = r.episodes.getOrNull(i)
            RemoteItem(id, e?.n, e?.let { "É${it.n} · ${it.name}" } ?: "", e?.runtime ?: r.title.runtime,
                if (avail >= size) "ready" else "waiting", size, avail, chunksReady(avail), r.cancelled)
        }
        return RemoteRequest(
            r.id, r.title.kind, r.title.id, r.season, r.title.title, status, size_bytes = size * items.size,
            server = ServerProgress(avail.toDouble() / size), items = items,
            created_at = Instant.ofEpochMilli(r.createdAt).atOffset(ZoneOffset.UTC).toString(), promised = r.promised,
        )
    }

    private fun <T> send(ex: HttpExchange, ser: KSerializer<T>, v: T) = reply(ex, 200, json.encodeToString(ser, v))

    private fun reply(ex: HttpExchange, code: Int, body: String, type: String = "application/json") =
        replyBytes(ex, code, body.toByteArray(), type)

    private fun replyBytes(ex: HttpExchange, code: Int, body: ByteArray, type: String) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.use { it.write(body) }
    }

    private fun base(ex: HttpExchange) = "http://" + (ex.requestHeaders.getFirst("Host") ?: "127.0.0.1:$port")

    private fun handle(ex: HttpExchange) {
        val method = ex.requestMethod
        val path = ex.requestURI.rawPath.trimEnd('/').split('/').drop(1)
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val body = ex.requestBody.readBytes().decodeToString().takeIf { it.isNotBlank() }?.let { json.parseToJsonElement(it).jsonObject }
        synchronized(this) {
            when {
                path == listOf("health") -> return reply(ex, 200, "\"ok\"")
                path.firstOrNull() == "chunks" -> return chunk(ex, path[1], path[2].toInt())
                path.firstOrNull() == "updates" && cfg.updateVersion != null -> return replyBytes(ex, 200, updateZip(), "application/zip")
                method == "POST" && path == listOf("v1", "devices") -> return register(ex, body)
            }
            val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            val dev = devices.firstOrNull { it.token == token } ?: return reply(ex, 401, "\"jeton inconnu\"")
            route(ex, method, path.drop(1), query, body, dev)
        }
    }

    private fun register(ex: HttpExchange, body: JsonObject?) {
        val installId = body?.get("install_id")?.jsonPrimitive?.content
        val known = installId?.let { id -> devices.firstOrNull { it.installId == id } }
        val dev = known?.apply { token = UUID.randomUUID().toString() }
            ?: Device("d${devices.size + 1}", UUID.randomUUID().toString(), installId, cfg.startTickets, code()).also { devices += it }
        send(ex, Registered.serializer(), Registered(dev.id, dev.token, dev.tickets, recovered = known != null))
    }

    private fun code(): String {
        val letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        while (true) {
            val c = (1..6).map { letters.random() }.joinToString("")
            if (devices.none { it.code == c }) return c
        }
    }

    private fun route(ex: HttpExchange, method: String, p: List<String>, q: Map<String, String>, body: JsonObject?, dev: Device) {
        val reqFor = { id: String -> requests[id]?.takeIf { it.device === dev } }
        when {
            p == listOf("me") -> send(ex, Me.serializer(), Me(dev.id, dev.tickets, cfg.updateVersion?.let {
                AppUpdate(it, "0.$it.0", "/updates/fpt-$it.zip")
            }))
            p == listOf("home") -> send(ex, Home.serializer(), Home(
                titles.filter { it.kind == "movie" }.map(::card), titles.filter { it.kind == "tv" }.map(::card)))
            p == listOf("search") -> {
                val words = norm(q["q"].orEmpty()).split(Regex("\\s+")).filter { it.isNotEmpty() }
                send(ex, SearchResult.serializer(), SearchResult(titles.filter { t -> words.all { it in norm(t.title) } }.map(::card)))
            }
            p.size == 3 && p[0] == "titles" -> {
                val t = titles.firstOrNull { it.kind == p[1] && it.id == p[2].toIntOrNull() } ?: return reply(ex, 404, "\"titre inconnu\"")
                send(ex, Detail.serializer(), detail(t, q["season"]?.toIntOrNull()))
            }
            p == listOf("requests") && method == "POST" -> startRequest(ex, body!!, dev)
            p == listOf("requests") -> send(ex, Requests.serializer(),
                Requests(requests.values.filter { it.device === dev && !it.hidden }.map(::remote), dev.tickets))
            p.size == 3 && p[0] == "requests" && p[2] == "cancel" -> {
                val r = reqFor(p[1]) ?: return reply(ex, 404, "\"demande inconnue\"")
                val refunded = !r.cancelled && body?.get("watched")?.jsonPrimitive?.boolean == false
                if (refunded) dev.tickets += 1
                r.cancelled = true; r.hidden = true
                send(ex, Cancelled.serializer(), Cancelled(refunded, dev.tickets))
            }
            p.size == 2 && p[0] == "requests" && method == "DELETE" -> {
                val r = reqFor(p[1]) ?: return reply(ex, 404, "\"demande inconnue\"")
                r.hidden = true
                reply(ex, 200, "{}")
            }
            p.size == 3 && p[0] == "items" -> {
                val r = reqFor(p[1].substringBeforeLast('-')) ?: return reply(ex, 404, "\"élément inconnu\"")
                if (r.cancelled) return reply(ex, 410, "\"expiré\"")
                if (p[2] == "done") {
                    // A friend's invite pays off once the first film has arrived.
                    if (dev.rewardPending) {
                        dev.rewardPending = false; dev.tickets += REWARD
                        devices.firstOrNull { it.code == dev.claimedCode }?.let { it.tickets += REWARD }
                    }
                    return reply(ex, 200, "{}")
                }
                val avail = available(r)
                val base = base(ex)
                send(ex, Manifest.serializer(), Manifest(
                    p[1], if (avail >= size) "ready" else "downloading", size, cfg.chunkBytes, avail >= size,
                    (0 until chunksReady(avail)).map { n ->
                        Chunk(n, "$base/chunks/${p[1]}/$n", minOf(cfg.chunkBytes, size - n * cfg.chunkBytes))
                    },
                ))
            }
            p == listOf("events") -> {
                val batch = body?.get("events")?.jsonArray?.map { it.jsonObject }.orEmpty()
                events += batch
                println("stub: ${batch.size} événements reçus (${events.size} en tout)")
                reply(ex, 200, "{}")
            }
            p == listOf("notify") && method == "PUT" -> {
                val o = body!!
                val n = NotifyItem(o["kind"]!!.jsonPrimitive.content, o["id"]!!.jsonPrimitive.int,
                    o["season"]?.jsonPrimitive?.int ?: 0, o["title"]!!.jsonPrimitive.content, available = false, delivered = false)
                dev.notify["${n.kind}-${n.id}-${n.season}"] = n
                reply(ex, 200, "{}")
            }
            p == listOf("notify", "ack") -> {
                notifyItems(dev).filter { it.available }.forEach { dev.notify["${it.kind}-${it.id}-${it.season}"] = it.copy(delivered = true) }
                reply(ex, 200, "{}")
            }
            p == listOf("notify") -> send(ex, NotifyList.serializer(), NotifyList(notifyItems(dev)))
            p.size == 3 && p[0] == "notify" && method == "DELETE" ->
                if (dev.notify.remove("${p[1]}-${p[2]}-${q["season"] ?: 0}") != null) reply(ex, 200, "{}") else reply(ex, 404, "\"alerte inconnue\"")
            p == listOf("referral") -> send(ex, Referral.serializer(), referral(ex, dev))
            p == listOf("referral", "claim") -> claim(ex, body?.get("code")?.jsonPrimitive?.content.orEmpty().uppercase(), dev)
            else -> reply(ex, 404, "\"inconnu\"")
        }
    }

    private fun notifyItems(dev: Device) = dev.notify.values.map { n ->
        val t = titles.firstOrNull { it.kind == n.kind && it.id == n.id }
        val s = t?.seasons?.firstOrNull { it.n == n.season }
        n.copy(available = t != null && (if (t.kind == "tv") s != null && status(t, s) == "available" else status(t) == "available"))
    }

    private fun startRequest(ex: HttpExchange, o: JsonObject, dev: Device) {
        val t = titles.firstOrNull { it.kind == o["kind"]?.jsonPrimitive?.content && it.id == o["id"]?.jsonPrimitive?.int }
            ?: return reply(ex, 404, "\"titre inconnu\"")
        val seasonN = o["season"]?.jsonPrimitive?.int
        val s = if (t.kind == "tv") t.seasons.firstOrNull { it.n == seasonN } else null
        if (dev.tickets < 1) return reply(ex, 402, "\"plus de ticket\"")
        if ((if (t.kind == "tv") s?.let { status(t, it) } else status(t)) != "available") return reply(ex, 409, "\"pas disponible\"")
        val wanted = o["episodes"]?.jsonArray?.map { it.jsonPrimitive.int }.orEmpty()
        val eps = s?.episodes?.filter { it.n in wanted }.orEmpty()
        if (t.kind == "tv" && eps.isEmpty()) return reply(ex, 400, "\"aucun épisode\"")
        dev.tickets -= 1
        val promised = Promised(o["promised_play_min"]?.jsonPrimitive?.content?.toIntOrNull(),
            o["promised_ready_min"]?.jsonPrimitive?.content?.toIntOrNull(), 1, 2)
        val r = Req("r${requests.size + 1}", dev, t, s?.n, eps, promised)
        requests[r.id] = r
        send(ex, RemoteRequest.serializer(), remote(r))
    }

    private fun chunk(ex: HttpExchange, itemId: String, n: Int) {
        val r = requests[itemId.substringBeforeLast('-')] ?: return reply(ex, 404, "\"élément inconnu\"")
        if (r.cancelled) return reply(ex, 410, "\"expiré\"")
        if (n >= chunksReady(available(r))) return reply(ex, 404, "\"pas encore prêt\"")
        val from = n * cfg.chunkBytes
        val bytes = ByteArray(minOf(cfg.chunkBytes, size - from).toInt())
        RandomAccessFile(cfg.video, "r").use { it.seek(from); it.readFully(bytes) }
        replyBytes(ex, 200, bytes, "application/octet-stream")
    }

    private fun referral(ex: HttpExchange, dev: Device): Referral {
        val friends = devices.count { it.claimedCode == dev.code }
        return Referral(dev.code, "${base(ex)}/i/${dev.code}", REWARD, 10, earned_this_month = minOf(10, friends * REWARD),
            friends_joined = friends, friends_active = devices.count { d -> d.claimedCode == dev.code && requests.values.any { it.device === d } },
            referred = dev.claimedCode != null, can_claim = dev.claimedCode == null && now() - dev.registeredAt < cfg.claimWindowMs)
    }

    private fun claim(ex: HttpExchange, code: String, dev: Device) {
        val owner = devices.firstOrNull { it.code == code } ?: return reply(ex, 404, "\"code inconnu\"")
        when {
            owner === dev -> reply(ex, 403, "\"ton propre code\"")
            dev.claimedCode != null -> reply(ex, 409, "\"déjà un code\"")
            now() - dev.registeredAt >= cfg.claimWindowMs -> reply(ex, 410, "\"trop tard\"")
            else -> { dev.claimedCode = code; dev.rewardPending = true; reply(ex, 200, "{}") }
        }
    }

    /** The update: a zip holding filmpourtous.jar (the given jar, or an empty one). */
    private fun updateZip(): ByteArray {
        val jar = cfg.updateJar?.readBytes() ?: ByteArrayOutputStream().also { JarOutputStream(it).close() }.toByteArray()
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { it.putNextEntry(ZipEntry("filmpourtous.jar")); it.write(jar); it.closeEntry() }
        return out.toByteArray()
    }

    companion object {
        const val REWARD = 2
    }
}

/** `-Dstub.port=8088 -Dstub.video=… [-Dstub.rate=…] [-Dstub.version=8]`: see the README. */
fun main() {
    val p = { k: String -> System.getProperty("stub.$k") }
    val cfg = StubConfig(
        video = File(p("video") ?: "stubs/video.mp4"),
        catalogue = File(p("catalogue") ?: "stubs/catalogue.json"),
        checkSeconds = p("check")?.toInt() ?: 20,
        bytesPerSecond = p("rate")?.toLong() ?: 200_000,
        updateVersion = p("version")?.toInt(),
        updateJar = p("updateJar")?.let(::File),
    )
    require(cfg.video.isFile) { "vidéo introuvable : ${cfg.video} (voir le README pour la créer avec ffmpeg)" }
    val s = StubServer(cfg, p("port")?.toInt() ?: 8088).start()
    println("stub: http://127.0.0.1:${s.port} · vidéo ${cfg.video} (${cfg.video.length()} octets)")
}
