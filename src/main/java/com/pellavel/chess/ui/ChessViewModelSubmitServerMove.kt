/*
 * Sends a UCI move to the server on the IO dispatcher and applies the server's returned game only
 * if the coroutine is still active and the view model still holds the same game instance and
 * server game id. If the submission fails, it fetches the server's latest game to resync, then
 * shows the submission error.
 */
package com.pellavel.chess.ui

import com.pellavel.chess.domain.ChessGame
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal suspend fun ChessViewModel.submitServerMove(
    serverUrl: String,
    session: TeamServerSession,
    gameId: String,
    uci: String,
    expectedPly: Int,
    gameAtSubmission: ChessGame,
) {
    val result = runCatching {
        withContext(Dispatchers.IO) {
            submitServerMoveRequest(serverUrl, session, gameId, uci, expectedPly)
        }
    }
    result.onSuccess { serverGame ->
        if (!currentCoroutineContext().isActive || gameAtSubmission !== chess || activeServerGameId != gameId) return@onSuccess
        if (restoreServerGame(serverGame)) {
            saveCurrentGame()
            revision += 1
        } else {
            teamMessage = "服务器返回的棋局无法同步到 App"
        }
    }
    val submissionError = result.exceptionOrNull() ?: return
    if (!currentCoroutineContext().isActive || gameAtSubmission !== chess || activeServerGameId != gameId) return

    // The submission failed: resync with the server's latest state, then report the error.
    runCatching {
        withContext(Dispatchers.IO) {
            fetchLatestGame(serverUrl, session, gameId)
        }
    }.onSuccess { serverGame ->
        if (restoreServerGame(serverGame)) {
            saveCurrentGame()
            revision += 1
        }
        // The submission error is shown whether or not the resync succeeded, and a blank or null
        // message falls back to the fixed text.
        teamMessage = submissionError.message?.takeIf { it.isNotBlank() } ?: "服务器落子失败，请重试"
    }.onFailure {
        teamMessage = submissionError.message?.takeIf { it.isNotBlank() } ?: "服务器落子失败，请重试"
    }
}
