package com.brateto.filmpourtous.ui

import com.brateto.filmpourtous.data.Detail
import com.brateto.filmpourtous.data.SavedTitle

/** Adds the title to or removes it from the saved list, then confirms with a
 *  snack pointing to the Home tab. */
suspend fun AppViewModel.toggleSavedWork(on: Boolean, d: Detail) {
    // on is the current state: true removes the title.
    if (on) store.unsaveTitle(d.kind, d.id)
    else store.saveTitle(
        SavedTitle(d.kind, d.id, d.title, d.year, d.poster, System.currentTimeMillis()),
    )
    val event = if (on) "list_removed" else "list_added"
    val status = d.season?.status ?: d.status
    // The size is read after the save or removal call.
    telemetry.track(
        event,
        "title" to d.title,
        "kind" to d.kind,
        "status" to status,
        "size" to store.saved.value.size,
    )
    snack = if (on) "Retiré de ta liste" else "Gardé dans ta liste"
    snackTarget = Tab.Home
}
