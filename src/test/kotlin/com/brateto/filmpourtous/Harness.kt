package com.brateto.filmpourtous

import com.brateto.filmpourtous.stub.StubConfig
import com.brateto.filmpourtous.stub.StubServer
import com.brateto.filmpourtous.ui.AppViewModel
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/** The stub on a free port and the app joined as main() joins it, on a fresh data folder. */
class Harness(
    catalogue: String = File("stubs/catalogue.json").readText(),
    configure: (StubConfig) -> StubConfig = { it },
    freshData: Boolean = true,
) : AutoCloseable {
    val video: File = File.createTempFile("video", ".bin").apply {
        deleteOnExit(); writeBytes(Random(7).nextBytes(1_300_000))
    }
    val stub = StubServer(configure(StubConfig(video, File.createTempFile("cat", ".json").apply {
        deleteOnExit(); writeText(catalogue)
    // No invite is due unless a test opens the window, so no sheet comes up on its own.
    }, checkSeconds = 1, prepSeconds = 0, chunkBytes = 256 * 1024, claimWindowMs = 0)), 0).start()
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    val host: DesktopHost
    val vm: AppViewModel

    init {
        // Surefire points XDG_DATA_HOME into target/: never wipe a real user's data.
        check("target" in DesktopHost.appDir().path) { "XDG_DATA_HOME must point into target/" }
        if (freshData) DesktopHost.appDir().deleteRecursively()
        System.setProperty("fpt.api", "http://127.0.0.1:${stub.port}")
        host = DesktopHost(scope)
        vm = AppViewModel(host, host.store, host.api, host.telemetry, scope)
    }

    override fun close() {
        scope.cancel()
        stub.stop()
    }
}

/** Polls [cond] until it holds, failing after [ms]. */
fun waitUntil(ms: Long = 15_000, what: String = "condition", cond: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (!cond()) {
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        Thread.sleep(50)
    }
}

/** Runs [block] on the UI thread, where the app changes its state. */
fun <T> onUi(block: () -> T): T {
    var r: Result<T>? = null
    javax.swing.SwingUtilities.invokeAndWait { r = runCatching(block) }
    return r!!.getOrThrow()
}
