package com.brateto.filmpourtous.ui

/** Reloads the open detail, leaving the first two arguments at their defaults. */
internal class ReloadDetailRefresh(private val viewModel: AppViewModel) {
    suspend fun run() {
        // A named argument, so reordering reloadDetail's parameters cannot change which one is
        // set.
        viewModel.reloadDetail(userAsked = false)
    }
}
