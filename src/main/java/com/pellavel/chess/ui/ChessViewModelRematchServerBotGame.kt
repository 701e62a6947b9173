/*
 * Asks the server, on the IO dispatcher, to create a bot challenge, records it locally as an
 * already accepted challenge from the local member to the bot, then starts the game the server
 * returned. Failures restart server event sync and show a message.
 */
package com.pellavel.chess.ui

import com.pellavel.chess.domain.ChessTeam
import com.pellavel.chess.domain.TeamChallenge
import com.pellavel.chess.domain.TeamChallengeStatus
import com.pellavel.chess.domain.TeamMember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.isActive

/** Coroutine body for restarting a server bot game. */
internal suspend fun ChessViewModel.rematchServerBotGame(
    scope: CoroutineScope,
    current: ChessTeam,
    local: TeamMember,
    bot: TeamMember,
    serverUrl: String,
    session: TeamServerSession,
) {
    try {
        val result = withContext(Dispatchers.IO) {
            createBotChallengeResult(serverUrl, session, current, bot)
        }
        // A createdAt of zero or less is replaced with the current time.
        val challenge = TeamChallenge(
            result.challenge.id,
            current.id,
            local.id,
            local.displayName,
            bot.id,
            bot.displayName,
            result.challenge.createdAt.takeIf { value -> value > 0L } ?: System.currentTimeMillis(),
            TeamChallengeStatus.ACCEPTED,
        )
        teamRepository.addChallenge(challenge)
        refreshTeam()
        // A null game or a false return from startServerBotGame both count as no new game.
        if (result.game?.let { game -> startServerBotGame(challenge, game) } != true) {
            teamMessage = "服务器没有返回新的机器人棋局，请重试"
        }
    } catch (e: Exception) {
        if (scope.isActive) {
            startServerEventSync()
            teamMessage = e.message?.takeIf(String::isNotBlank) ?: "重新开始机器人对局失败，请重试"
        }
    } finally {
        // Runs on success, failure and cancellation alike.
        serverBotRematchInProgress = false
    }
}
