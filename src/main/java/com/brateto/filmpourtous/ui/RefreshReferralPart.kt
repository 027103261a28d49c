/*
 * Runs the view model's referral refresh, passing back its Boolean result.
 */
package com.brateto.filmpourtous.ui

internal class RefreshReferralPart(private val viewModel: AppViewModel) {
    suspend fun run(): Boolean {
        return viewModel.refreshReferral()
    }
}
