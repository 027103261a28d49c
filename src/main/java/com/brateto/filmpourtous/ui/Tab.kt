/*
 * Names the two tab values, Home and Downloads.
 */
package com.brateto.filmpourtous.ui

enum class Tab { Home, Downloads }
