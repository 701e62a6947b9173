/*
 * Creates a server challenge against a team member, records it locally, and then either starts the
 * returned game or tells the user to wait. The request runs on the IO dispatcher, and the response
 * becomes a TeamChallenge that is saved through the repository before the team is refreshed.
 */
package com.pellavel.chess.ui

import com.pellavel.chess.domain.ChessTeam
import com.pellavel.chess.domain.TeamChallenge
import com.pellavel.chess.domain.TeamChallengeStatus
import com.pellavel.chess.domain.TeamMember

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.challengeServerMember(
    model: ChessViewModel,
    serverUrl: String,
    session: TeamServerSession,
    current: ChessTeam,
    opponent: TeamMember,
    local: TeamMember,
    onGameStarted: () -> Unit,
) {
    val result = runCatching {
        withContext(Dispatchers.IO) {
            TeamServerClient(serverUrl, session.serverPublicKeyHash).createChallenge(
                session,
                current.id,
                opponent.id,
            )
        }
    }
    result.onSuccess { created ->
        val challenge = TeamChallenge(
            id = created.challenge.id,
            teamId = current.id,
            challengerId = local.id,
            challengerName = local.displayName,
            challengedId = opponent.id,
            challengedName = opponent.displayName,
            createdAt = created.challenge.createdAt.takeIf { it > 0 } ?: System.currentTimeMillis(),
            status = if (created.game == null && created.challenge.status != "accepted") {
                // The challenge is pending only when no game came back and the server status is
                // not accepted.
                TeamChallengeStatus.PENDING
            } else {
                TeamChallengeStatus.ACCEPTED
            },
        )
        model.teamRepository.addChallenge(challenge)
        model.refreshTeam()
        // onGameStarted runs only when startServerBotGame returns true.
        created.game?.let { payload ->
            if (model.startServerBotGame(challenge, payload)) onGameStarted()
        } ?: model.showTeamMessage("挑战已发送给 ${opponent.displayName}，等待对方回应")
    }.onFailure { error ->
        if (!isActive) return@onFailure
        // This is reached only while the scope is still active, so a cancelled request shows no
        // message.
        model.showTeamMessage(
            error.message?.takeIf(String::isNotBlank) ?: "创建服务器对局失败，请重试",
        )
    }
}
