package com.brateto.filmpourtous.ui

import com.brateto.filmpourtous.data.Api
import com.brateto.filmpourtous.data.NotifyItem
import com.brateto.filmpourtous.data.RemoteRequest
import com.brateto.filmpourtous.data.Store
import com.brateto.filmpourtous.download.Downloads
import com.brateto.filmpourtous.platform.Host
import com.brateto.filmpourtous.telemetry.Telemetry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class AppViewModel(
  val host: Host,
  val store: Store,
  private val api: Api,
  private val telemetry: Telemetry,
  private val scope: CoroutineScope,
) {
  fun cancelNotify(n: NotifyItem) = scope.launch {
    runCatching { api.notifyRemove(n.kind, n.id, n.season) }
      .onFailure { return@launch showError("Pas de connexion : réessaie dans un instant") }
    telemetry.track("notify_cancelled", "title" to n.title)
    refreshNotify()
  }

  fun isPaused(r: RemoteRequest) = r.id in settings.paused
  /**
   * Waits only when Wi-Fi-only is on, the connection is metered and the title has no metered
   * exception.
   */
  fun waitsForWifi(r: RemoteRequest) = settings.wifiOnly && metered && r.id !in settings.allowMetered

  fun pause(r: RemoteRequest) = scope.launch {
    store.updateSettings { it.copy(paused = it.paused + r.id) }
    telemetry.track("download_paused", "title" to r.title, "metered" to metered)
  }

  fun resume(r: RemoteRequest) = scope.launch {
    store.updateSettings { it.copy(paused = it.paused - r.id) }
    // Resuming also clears the low-disk marker, as retryAfterSpace does.
    store.diskShort.value = 0L
    telemetry.track("download_resumed", "title" to r.title, "metered" to metered)
    if (Downloads.anyEligible(store, host.metered())) host.startDownloads()
  }

  /** Resumes this one title on cellular without flipping the Wi-Fi-only setting. */
  fun useMobileData(r: RemoteRequest) = scope.launch {
    // One update both unpauses the title and allows it on metered data.
    store.updateSettings { it.copy(paused = it.paused - r.id, allowMetered = it.allowMetered + r.id) }
    telemetry.track("download_metered_allowed", "title" to r.title)
    // Starts without the eligibility check used by resume.
    host.startDownloads()
  }

  fun setWifiOnly(on: Boolean) = scope.launch {
    store.updateSettings { it.copy(wifiOnly = on) }
    telemetry.track("setting_wifi_only", "on" to on, "metered" to metered)
    if (Downloads.anyEligible(store, host.metered())) host.startDownloads()
  }

  fun retryAfterSpace() {
    // Clears the low-disk marker and restarts downloads if any can run.
    store.diskShort.value = 0L
    if (Downloads.anyEligible(store, host.metered())) host.startDownloads()
  }

  /**
   * Refundable only while no item has been completed, started (positionMs > 0) or watched; items
   * missing from the store count as untouched.
   */
  fun refundable(r: RemoteRequest) =
    r.items.none { ri -> store.items.value[ri.id]?.let { it.complete || it.positionMs > 0 || it.watchedMax > 0 } == true }

  fun askCancel(r: RemoteRequest) { cancelTarget = r; sheet = Sheet.Cancel }

  companion object
}
