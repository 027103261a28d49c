package com.brateto.filmpourtous.platform

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState

/**
 * Pile de retour interne à l'app : chaque surface modale s'y empile et le retour
 * dépile la dernière.
 */
object Back {
    private val handlers = mutableListOf<Pair<Any, () -> Unit>>()

    /** Exécute le retour courant ; vrai si une surface modale l'a consommé. */
    fun press(): Boolean {
        // Only the newest handler runs, and it stays on the stack until its key is removed.
        val h = handlers.lastOrNull() ?: return false
        h.second.invoke()
        return true
    }

    /** Empile un retour associé à [key]. */
    fun push(key: Any, onBack: () -> Unit) {
        // Pushing the same key twice adds two entries, and remove clears both.
        handlers.add(key to onBack)
    }

    fun remove(key: Any) {
        // Keys match by identity, not equals.
        handlers.removeAll { it.first === key }
    }
}

/** Empile [onBack] sur [Back] tant que l'appelant est affiché. */
@Composable
fun BackHandler(onBack: () -> Unit) {
    val current by rememberUpdatedState(onBack)
    DisposableEffect(Unit) {
        val key = Any()
        Back.push(key) { current() }
        onDispose { Back.remove(key) }
    }
}
