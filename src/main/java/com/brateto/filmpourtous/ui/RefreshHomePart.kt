/*
 * Runs the view model's home refresh, passing back its Boolean result.
 */
package com.brateto.filmpourtous.ui

internal class RefreshHomePart(private val viewModel: AppViewModel) {
    suspend fun run(): Boolean {
        return viewModel.refreshHome()
    }
}
