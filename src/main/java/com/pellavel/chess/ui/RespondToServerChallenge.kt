/*
 * Sends an accept or decline for a team challenge on the IO dispatcher, stores the resulting
 * status locally and refreshes the team, then starts the returned game or sets teamMessage. On
 * failure it reloads the server team and shows the error text, unless the coroutine was cancelled.
 */
package com.pellavel.chess.ui

import com.pellavel.chess.domain.TeamChallenge
import com.pellavel.chess.domain.TeamChallengeStatus

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal suspend fun ChessViewModel.respondToServerChallenge(
    serverUrl: String,
    session: TeamServerSession,
    challenge: TeamChallenge,
    accept: Boolean,
    onGameStarted: () -> Unit,
) {
    val responseResult = runCatching {
        withContext(Dispatchers.IO) {
            respondToServerChallengeRequest(
                serverUrl = serverUrl,
                session = session,
                challenge = challenge,
                accept = accept,
            )
        }
    }
    responseResult.getOrNull()?.let { response ->
        val updatedChallenge =
            challenge.copy(
                status =
                    if (response.challenge.status ==
                        "accepted"
                    ) {
                        TeamChallengeStatus.ACCEPTED
                    } else {
                        // Any server status other than "accepted", including unexpected strings,
                        // is stored as DECLINED.
                        TeamChallengeStatus.DECLINED
                    },
            )
        teamRepository.addChallenge(updatedChallenge)
        refreshTeam()
        val game = response.game
        if (accept && game != null) {
            // onGameStarted runs only when startServerTeamGame reports success.
            if (startServerTeamGame(updatedChallenge, game)) {
                onGameStarted()
            }
        } else if (accept) {
            teamMessage = "挑战已接受，但服务器没有返回棋局"
        } else {
            teamMessage = "已拒绝挑战"
        }
    }
    // A successful response also reaches this point and returns here, because it carries no
    // exception.
    val error = responseResult.exceptionOrNull() ?: return
    if (!currentCoroutineContext().isActive) return
    refreshServerTeam()
    teamMessage = error.message?.takeIf(String::isNotBlank) ?: "处理挑战失败，请重试"
}
