/*
 * Reads key k as text when it holds a JSON primitive, otherwise null.
 */
@file:JvmName("TelemetryKt")

package com.brateto.filmpourtous.telemetry

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)?.content
