/*
 * Runs the view model's requests refresh, passing back its Boolean result.
 */
package com.brateto.filmpourtous.ui

internal class RefreshRequestsPart(private val viewModel: AppViewModel) {
    suspend fun run(): Boolean {
        return viewModel.refreshRequests()
    }
}
