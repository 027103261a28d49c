package com.brateto.filmpourtous.download

import com.brateto.filmpourtous.data.LocalItem
import com.brateto.filmpourtous.data.Settings
import com.brateto.filmpourtous.data.Store

/**
 * Politique d'éligibilité des téléchargements (Wi-Fi seul / données facturées).
 */
object Downloads {
    fun eligible(store: Store, item: LocalItem, metered: Boolean): Boolean {
        val s = store.settings.value
        // Finished or expired items never download, whatever their per-item settings.
        if (item.complete || item.expired) return false
        if (s.paused.contains(item.requestId)) return false
        if (store.removed.contains(item.requestId)) return false
        val allowMetered = s.allowMetered.contains(item.requestId)
        // Eligible when Wi-Fi-only is off, the connection is unmetered, or this item is allowed on
        // metered data.
        return !s.wifiOnly || !metered || allowMetered
    }

    /** Vrai s'il reste un téléchargement éligible à servir. */
    fun anyEligible(store: Store, metered: Boolean): Boolean =
        store.items.value.values.any { eligible(store, it, metered) }

    /** Nombre d'éléments en attente du Wi-Fi (pas terminés, pas expirés, pas en pause, pas retirés, mais non éligibles). */
    fun waitingForWifi(store: Store, metered: Boolean): Int {
        val s = store.settings.value
        // Paused and removed items are filtered out first, so they never count as waiting.
        return store.items.value.values
            .filter { !it.complete && !it.expired && !s.paused.contains(it.requestId) && !store.removed.contains(it.requestId) }
            .count { !eligible(store, it, metered) }
    }
}
