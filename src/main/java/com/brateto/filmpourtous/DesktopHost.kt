/*
 * Implements the desktop (Windows and Linux) host. It builds the store, API client and telemetry
 * in a per-user app folder, and maps the host's services onto AWT: tray balloons, the clipboard,
 * the browser and the file manager. Downloads run as one IO coroutine in the given scope, and
 * their ready and stopped events become tray notifications. Network state comes from polling the
 * server's health endpoint rather than from any OS signal.
 */
package com.brateto.filmpourtous

import androidx.compose.runtime.mutableStateOf
import com.brateto.filmpourtous.data.Api
import com.brateto.filmpourtous.data.Store
import com.brateto.filmpourtous.download.DownloadEvents
import com.brateto.filmpourtous.download.Downloader
import com.brateto.filmpourtous.platform.Host
import com.brateto.filmpourtous.telemetry.Telemetry
import java.awt.Desktop
import java.awt.SystemTray
import java.awt.Toolkit
import java.awt.TrayIcon
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.io.File
import java.io.IOException
import java.net.URI
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.Request

class DesktopHost(private val scope: CoroutineScope) : Host {
    // -Dfpt.api=http://127.0.0.1:8088 points the app at another server (the stub of stubs/).
    override val apiUrl: String = System.getProperty("fpt.api") ?: BuildInfo.API_URL
    override val versionCode = BuildInfo.VERSION_CODE
    override val versionName = BuildInfo.VERSION_NAME
    /**
     * Any OS whose name does not start with "Windows" is reported as "linux".
     */
    override val platform = if (isWindows) "windows" else "linux"

    /**
     * Initialised before store, api and telemetry, which all depend on it; appDir() also creates
     * the folder.
     */
    override val storageDir: File = appDir()
    val store = Store(storageDir)
    /**
     * Passes a lambda rather than the current token, so the token is read from store each time Api
     * invokes it.
     */
    val api = Api(apiUrl) { store.token }
    val telemetry = Telemetry(storageDir, api)

    /**
     * Compose state, so the UI recomposes when toggleFullscreen flips it.
     */
    val fullscreen = mutableStateOf(false)

    fun toggleFullscreen() { fullscreen.value = !fullscreen.value }

    // Une seule boucle de téléchargement : appeler startDownloads() alors
    // qu'elle tourne déjà ne la relance pas.
    private var downloads: Job? = null
    /**
     * Created on the first notification. It stays null when the tray is unsupported or setup
     * failed, which turns every notify into a no-op.
     */
    private val tray: TrayIcon? by lazy { trayIcon() }

    override fun deviceInfo(): Map<String, String> = buildMap {
        put("platform", platform)
        // For example "Windows 11 10.0", cut to at most 64 characters.
        put("model", "${System.getProperty("os.name")} ${System.getProperty("os.version")}".take(64))
        put("app_version", versionName)
        put("hevc", true.toString())
        // The key is left out entirely when no machine id could be read.
        installId()?.let { put("install_id", it) }
    }

    // Identifiant stable de la machine, haché :
    //   Windows : MachineGuid (registre) — Linux : /etc/machine-id.
    // Jamais envoyé tel quel.
    private fun installId(): String? = runCatching {
        // Parses reg output such as "MachineGuid REG_SZ <value>": it takes the matching line and
        // keeps its last whitespace-separated token. The output is read whether or not the
        // 5-second wait finished.
        val raw = if (isWindows) {
            val p = ProcessBuilder(
                "reg", "query", "HKLM\\SOFTWARE\\Microsoft\\Cryptography", "/v", "MachineGuid",
            ).redirectErrorStream(true).start()
            p.waitFor(5, TimeUnit.SECONDS)
            p.inputStream.bufferedReader().readText()
                .lineSequence().firstOrNull { "MachineGuid" in it }?.trim()?.split(Regex("\\s+"))?.lastOrNull()
        } else File("/etc/machine-id").readText().trim()
        // Any failure or a blank value gives null. Otherwise the value is prefixed with the app
        // name and hashed into 64 hex characters.
        raw
    }.getOrNull()?.takeIf { it.isNotBlank() }?.let { raw ->
        MessageDigest.getInstance("SHA-256")
            .digest("com.brateto.filmpourtous:$raw".toByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    override fun startDownloads(): Boolean {
        // Always returns true, whether the loop is new or already running.
        if (downloads?.isActive == true) return true
        // Sur l'ordinateur le réseau n'est jamais compté : rien à attendre.
        val events = object : DownloadEvents {
            override fun progress(text: String, pct: Int?) {}
            override fun ready(title: String, text: String, id: Int) = notify(title, text)
            override fun stopped(title: String, text: String) = notify(title, text)
            override fun waitingForWifi() {}
            override fun clearWaiting() {}
        }
        // The lambda that always returns false is in line with metered(). The no-op progress and
        // Wi-Fi callbacks mean only ready and stopped reach the user.
        downloads = scope.launch(Dispatchers.IO) {
            Downloader(store, api, telemetry, { false }, events, "l'ordinateur").run()
        }
        return true
    }

    override fun metered(): Boolean = false

    override fun watchNetwork(onChange: (ok: Boolean, metered: Boolean) -> Unit) {
        scope.launch(Dispatchers.IO) {
            // Starts as null, so the first poll always reports. After that, only changes between
            // up and down are reported.
            var last: Boolean? = null
            while (true) {
                val ok = runCatching {
                    // A non-2xx status, a timeout or any exception counts as offline.
                    api.http.newCall(Request.Builder().url("$apiUrl/health").build())
                        .execute().use { it.isSuccessful }
                }.getOrDefault(false)
                if (ok != last) {
                    last = ok
                    // The callback runs on the Main dispatcher, because it may touch UI state.
                    launch(Dispatchers.Main) { onChange(ok, false) }
                }
                // Polls every 20 s while reachable and every 5 s while down. The loop ends only
                // when scope is cancelled.
                delay(if (ok) 20_000L else 5_000L)
            }
        }
    }

    override fun notifyAvailable(kind: String, id: Int, season: Int, title: String) {
        // For example, kind "tv", season 2 and "Lupin" give "Lupin · saison 2".
        val label = if (kind == "tv") "$title · saison $season" else title
        notify("« $label » est disponible", "En français. Ouvre filmpourtous pour le télécharger.")
    }

    private fun notify(title: String, text: String) {
        runCatching { tray?.displayMessage(title, text, TrayIcon.MessageType.INFO) }
    }

    private fun trayIcon(): TrayIcon? = runCatching {
        // A non-local return: it exits trayIcon with null without adding anything to the tray.
        if (!SystemTray.isSupported()) return null
        val img = Toolkit.getDefaultToolkit().getImage(javaClass.getResource("/icon.png"))
        TrayIcon(img, "filmpourtous").apply { isImageAutoSize = true }
            .also { SystemTray.getSystemTray().add(it) }
    }.getOrNull()

    // Le bureau n'a pas de feuille de partage : on copie le texte.
    override fun share(text: String) = copy(text)

    override fun openUrl(url: String) {
        runCatching { Desktop.getDesktop().browse(URI(url)) }
    }

    /**
     * Null when the clipboard holds no text or cannot be accessed.
     */
    override fun readClipboard(): String? = runCatching {
        Toolkit.getDefaultToolkit().systemClipboard
            .getData(DataFlavor.stringFlavor) as? String
    }.getOrNull()

    override fun copy(text: String) {
        runCatching {
            Toolkit.getDefaultToolkit().systemClipboard
                .setContents(StringSelection(text), null)
        }
    }

    /**
     * Declares IOException for Java callers; the staging work is done by Updater.
     */
    @Throws(IOException::class)
    override fun installUpdate(file: File): Boolean = Updater.stage(storageDir, file)

    override fun animationsEnabled() = true

    /**
     * Returns false when fpt.home is unset, the exe is absent or the launch fails. On success the
     * JVM exits with status 0, so the function never returns true.
     */
    override fun restartApp(): Boolean {
        // Relance l'exécutable trouvé dans le dossier « fpt.home », puis quitte.
        val dir = System.getProperty("fpt.home")
        val exe = dir?.let { File(it, "filmpourtous.exe") }
            ?.takeIf { it.exists() }
            ?: return false // rien à relancer
        if (runCatching { ProcessBuilder(exe.absolutePath).directory(exe.parentFile).start() }
                .isFailure) return false
        exitProcess(0)
    }

    override fun openFolder(dir: File) {
        runCatching { Desktop.getDesktop().open(dir) }
    }

    // Vrai si un élément n'est ni terminé, ni expiré, ni en pause.
    fun downloading(): Boolean {
        // paused holds request ids. An empty item map gives false.
        val paused = store.settings.value.paused
        return store.items.value.values.any {
            !it.complete && !it.expired && it.requestId !in paused
        }
    }

    companion object {
        val isWindows = System.getProperty("os.name").startsWith("Windows")

        fun appDir(): File {
            // Windows uses LOCALAPPDATA, or else ~/AppData/Local. Other systems use XDG_DATA_HOME,
            // or else ~/.local/share, giving for example /home/u/.local/share/filmpourtous.
            val base = if (isWindows) {
                System.getenv("LOCALAPPDATA")?.let { File(it) }
                    ?: File(System.getProperty("user.home"), "AppData/Local")
            } else {
                File(System.getenv("XDG_DATA_HOME") ?: "${System.getProperty("user.home")}/.local/share")
            }
            return File(base, "filmpourtous").apply { mkdirs() }
        }
    }
}
