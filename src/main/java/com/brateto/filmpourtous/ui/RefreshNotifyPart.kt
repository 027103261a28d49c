/*
 * Runs the view model's notify refresh, passing back its Boolean result.
 */
package com.brateto.filmpourtous.ui

internal class RefreshNotifyPart(private val viewModel: AppViewModel) {
    suspend fun run(): Boolean {
        return viewModel.refreshNotify()
    }
}
