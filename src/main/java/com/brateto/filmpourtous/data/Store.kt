/*
 * Keeps the program's state in one directory: a JSON blob, two cached text files and a video file
 * per item. The blob is read once at construction. After that, every change goes through edit,
 * which applies a pure transform to the in-memory state under a mutex, writes the blob back and
 * republishes items, settings and saved to their StateFlows. The getters read the in-memory state
 * directly. The home and requests caches are written separately from the blob and outside the
 * mutex.
 */
package com.brateto.filmpourtous.data

import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The on-disk state, all in plain files under [dir]:
 *   - state.json — the persisted [Persisted] blob
 *   - home.json / requests.json — cached response texts
 *   - videos/<itemId>.bin — the downloaded video files
 */
class Store(private val dir: File) {
    private val file = File(dir, "state.json")
    private val homeFile = File(dir, "home.json")  // cached home text
    private val requestsFile = File(dir, "requests.json") // cached requests text
    private val json = Json { ignoreUnknownKeys = true }
    private val mutex = Mutex()

    /**
     * A missing or malformed state.json makes decoding throw, so defaults are used.
     * ignoreUnknownKeys still lets a blob with extra fields load.
     */
    private var state: Persisted = runCatching {
        json.decodeFromString<Persisted>(file.readText())
    }.getOrDefault(Persisted())

    private val _items = MutableStateFlow(state.items)
    val items: StateFlow<Map<String, LocalItem>> = _items

    private val _settings = MutableStateFlow(state.settings)
    val settings: StateFlow<Settings> = _settings

    private val _saved = MutableStateFlow(state.saved)
    val saved: StateFlow<List<SavedTitle>> = _saved

    val diskShort = MutableStateFlow(0L)

    val token: String? get() = state.token
    val deviceId: String? get() = state.deviceId
    val rates: List<Double> get() = state.rates
    val tickets: Int? get() = state.tickets
    val removed: Set<String> get() = state.removed
    val pmfAsked: Boolean get() = state.pmfAsked
    val watched70: Set<String> get() = state.watched70
    val dismissedUpdate: Int get() = state.dismissedUpdate
    val inviteAsked: Boolean get() = state.inviteAsked
    val shareAskAt: Long get() = state.shareAskAt

    /**
     * Creates the videos directory on every call, so callers need no setup step; item "abc" maps
     * to videos/abc.bin.
     */
    fun videoFile(itemId: String): File {
        val d = File(dir, "videos").apply { mkdirs() }
        return File(d, "$itemId.bin")
    }

    /** Bytes free in the store directory. */
    fun freeBytes(): Long = dir.usableSpace

    /**
     * Must run with the mutex held. The whole blob goes to state.json.tmp first and is then moved
     * over state.json, so state.json is never the file being written into.
     */
    private fun save() {
        val tmp = File(file.path + ".tmp")
        tmp.writeText(json.encodeToString<Persisted>(state))
        moveReplacing(tmp, file)
        _items.value = state.items
        _settings.value = state.settings
        _saved.value = state.saved
    }

    /**
     * The transform sees the latest state under the lock, so concurrent edits apply one after
     * another. It must not call edit itself, because Mutex is not reentrant and that would
     * deadlock.
     */
    private suspend fun edit(fn: (Persisted) -> Persisted) = mutex.withLock {
        state = fn(state)
        save()
    }

    suspend fun setDevice(id: String, token: String) = edit { it.copy(token = token, deviceId = id) }

    /**
     * If the transform returns null, the entry is removed; otherwise it is inserted or replaced.
     */
    suspend fun update(itemId: String, fn: (LocalItem?) -> LocalItem?) = edit { s ->
        val next = fn(s.items[itemId])
        s.copy(items = if (next == null) s.items - itemId else s.items + (itemId to next))
    }

    suspend fun updateSettings(fn: (Settings) -> Settings) = edit { it.copy(settings = fn(it.settings)) }

    // Keep the last 30 readings.
    suspend fun addRate(bytesPerSecond: Double) =
        edit { it.copy(rates = (it.rates + bytesPerSecond).takeLast(30)) }

    /**
     * The write is skipped when the value is unchanged, which avoids rewriting the file.
     */
    suspend fun setTickets(n: Int) {
        if (state.tickets != n) edit { it.copy(tickets = n) }
    }

    suspend fun markRemoved(requestId: String) = edit { it.copy(removed = it.removed + requestId) }
    suspend fun clearRemoved(requestId: String) = edit { it.copy(removed = it.removed - requestId) }
    suspend fun setPmfAsked() = edit { it.copy(pmfAsked = true) }
    suspend fun addWatched70(itemId: String) {
        if (itemId !in state.watched70) edit { it.copy(watched70 = it.watched70 + itemId) }
    }
    suspend fun dismissUpdate(versionCode: Int) = edit { it.copy(dismissedUpdate = versionCode) }
    suspend fun setInviteAsked() = edit { it.copy(inviteAsked = true) }
    suspend fun setShareAskAt(at: Long) = edit { it.copy(shareAskAt = at) }

    /**
     * Puts the title at the front and drops any earlier entry with the same kind and id, so saved
     * [B, A] plus a new A gives [A', B].
     */
    suspend fun saveTitle(t: SavedTitle) = edit { st ->
        st.copy(saved = listOf(t) + st.saved.filterNot { it.kind == t.kind && it.id == t.id })
    }
    suspend fun unsaveTitle(kind: String, id: Int) = edit { st ->
        st.copy(saved = st.saved.filterNot { it.kind == kind && it.id == id })
    }

    /** The remembered poster for a title, else the one saved with it. */
    fun poster(kind: String, id: Int): String? =
        state.posters["$kind-$id"] ?: state.saved.firstOrNull { it.kind == kind && it.id == id }?.poster

    /** Remember a poster for a title. No-op if the url is null or already known. */
    suspend fun rememberPoster(kind: String, id: Int, url: String?) {
        // Posters are keyed as kind-id; for example kind "tv" and id 5 give "tv-5".
        if (url != null && state.posters["$kind-$id"] != url) edit { it.copy(posters = it.posters + ("$kind-$id" to url)) }
    }

    /** Claim a one-shot notification key. True = newly claimed. */
    suspend fun markNotified(key: String): Boolean = mutex.withLock {
        // The check and the insert share one lock hold, so two callers racing on the same key get
        // exactly one true. It uses the mutex directly because edit returns no value.
        if (key in state.notified) false
        else { state = state.copy(notified = state.notified + key); save(); true }
    }

    /**
     * The record is removed before the video file is deleted. A failed delete is ignored.
     */
    suspend fun remove(itemId: String) {
        update(itemId) { null }
        videoFile(itemId).delete()
    }

    // The last saved home text, or null if there is none.
    fun cachedHome(): String? = runCatching { homeFile.readText() }.getOrNull()

    /**
     * Errors are swallowed, so a failed cache write leaves the previous home.json in place.
     */
    fun saveHome(text: String) {
        runCatching {
            val tmp = File(homeFile.path + ".tmp")
            tmp.writeText(text)
            moveReplacing(tmp, homeFile)
        }
    }

    // The last saved requests text, or null if there is none.
    fun cachedRequests(): String? = runCatching { requestsFile.readText() }.getOrNull()

    /**
     * Same temp-then-move pattern and error handling as saveHome, for requests.json.
     */
    fun saveRequests(text: String) {
        runCatching {
            val tmp = File(requestsFile.path + ".tmp")
            tmp.writeText(text)
            moveReplacing(tmp, requestsFile)
        }
    }
}
