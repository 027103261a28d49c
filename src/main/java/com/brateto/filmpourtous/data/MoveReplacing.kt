package com.brateto.filmpourtous.data

import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption.ATOMIC_MOVE
import java.nio.file.StandardCopyOption.REPLACE_EXISTING

/** Moves [from] over [to], atomically where the file system allows it. False when it fails. */
fun moveReplacing(from: File, to: File): Boolean = runCatching {
    try {
        Files.move(from.toPath(), to.toPath(), REPLACE_EXISTING, ATOMIC_MOVE)
    } catch (_: AtomicMoveNotSupportedException) {
        Files.move(from.toPath(), to.toPath(), REPLACE_EXISTING)
    }
}.isSuccess
