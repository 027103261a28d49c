/*
 * Loops, awaiting pointer events, and on each move writes the current time into lastMove and sets
 * controls to true. Other event types are ignored, and the loop ends only when its coroutine is
 * cancelled.
 */
package com.brateto.filmpourtous.player

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType

internal suspend fun AwaitPointerEventScope.watchPointerMoves(
    lastMove: MutableLongState,
    controls: MutableState<Boolean>,
) {
    while (true) {
        val event = awaitPointerEvent()
        if (event.type == PointerEventType.Move) {
            lastMove.longValue = System.currentTimeMillis()
            controls.value = true
        }
    }
}
