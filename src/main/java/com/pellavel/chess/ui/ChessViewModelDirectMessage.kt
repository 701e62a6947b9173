/*
 * Runs a direct-connection message handler, rethrowing coroutine cancellation and turning any
 * other exception into a team message.
 */
package com.pellavel.chess.ui

import java.util.concurrent.CancellationException

import org.json.JSONObject

internal suspend fun ChessViewModel.handleDirectMessageSafely(message: JSONObject) {
    try {
        handleDirectMessage(message)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        teamMessage = error.message?.takeIf(String::isNotBlank) ?: "直连消息处理失败"
    }
}
