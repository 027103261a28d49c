package com.brateto.filmpourtous.ui

/** Runs the view model's after-open check. */
internal class AfterOpenRefresh(private val viewModel: AppViewModel) {
    suspend fun run() {
        // Suspends until the check finishes; any exception it throws reaches the caller.
        viewModel.askAfterOpen()
    }
}
