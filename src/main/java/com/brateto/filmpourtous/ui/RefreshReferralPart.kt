package com.brateto.filmpourtous.ui

/**
 * Wraps refreshReferral as a step and returns its result unchanged.
 */
private class RefreshReferralPart(private val viewModel: AppViewModel) {
    suspend fun run(): Boolean {
        return viewModel.refreshReferral()
    }
}
