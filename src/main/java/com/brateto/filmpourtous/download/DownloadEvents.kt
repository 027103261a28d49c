package com.brateto.filmpourtous.download

/** Surface UI des téléchargements, implémentée par l'app. */
interface DownloadEvents {
    /**
     * pct may be null, so implementations must handle a missing percentage.
     */
    fun progress(text: String, pct: Int?)
    fun ready(title: String, text: String, id: Int)
    fun stopped(title: String, text: String)
    fun waitingForWifi()
    fun clearWaiting()
}
