package com.brateto.filmpourtous.ui

import com.brateto.filmpourtous.data.SavedTitle
import kotlinx.coroutines.flow.FlowCollector

/** Keeps the saved list live off the flow. */
internal class SavedCollector(private val viewModel: AppViewModel) : FlowCollector<List<SavedTitle>> {
    /**
     * Each emission replaces the list outright, so an empty emission clears it.
     */
    override suspend fun emit(value: List<SavedTitle>) {
        viewModel.saved = value
    }
}
