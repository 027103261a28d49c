/*
 * Compile-time constants identifying this build and the API endpoint it targets.
 */
package com.brateto.filmpourtous

object BuildInfo {
    const val VERSION_CODE = 7

    const val VERSION_NAME = "0.5.1"

    const val API_URL = "https://api.example"
}
