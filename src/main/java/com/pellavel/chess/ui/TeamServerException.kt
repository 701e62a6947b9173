/*
 * Carries an HTTP status, or 0 for local failures, with a user-facing message.
 */
package com.pellavel.chess.ui

import java.io.IOException

internal class TeamServerException(
    val statusCode: Int,
    override val message: String,
    cause: Throwable? = null
) : IOException(message, cause)
