package com.brateto.filmpourtous.ui

import com.brateto.filmpourtous.data.Settings
import kotlinx.coroutines.flow.FlowCollector

/** Keeps the settings snapshot live off the flow. */
internal class SettingsCollector(private val viewModel: AppViewModel) : FlowCollector<Settings> {
    override suspend fun emit(value: Settings) {
        // Each emission replaces the whole snapshot; nothing is merged with the earlier value.
        viewModel.settings = value
    }
}
