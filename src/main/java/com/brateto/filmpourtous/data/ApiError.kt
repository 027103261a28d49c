/*
 * Defines an exception that carries an integer code alongside the message it passes to Exception.
 */
package com.brateto.filmpourtous.data

class ApiError(val code: Int, message: String) : Exception(message)
