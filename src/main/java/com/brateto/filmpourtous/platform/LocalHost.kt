@file:JvmName("HostKt")

package com.brateto.filmpourtous.platform

import androidx.compose.runtime.staticCompositionLocalOf

/** Le Host courant, fourni au-dessus de l'app. */
val LocalHost = staticCompositionLocalOf<Host> { error("Host absent") }
