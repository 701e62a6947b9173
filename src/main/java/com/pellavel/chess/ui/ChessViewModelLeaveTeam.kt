/*
 * Runs the server leave call on the IO dispatcher and, only if it returns without throwing, clears
 * all local team state before calling onCompleted. On failure nothing local changes, and a message
 * is shown only while the scope is still active.
 */
package com.pellavel.chess.ui

import com.pellavel.chess.domain.ChessTeam
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.isActive

/** Coroutine body for leaving a server team and clearing its local state. */
internal suspend fun ChessViewModel.leaveServerTeam(
    scope: CoroutineScope,
    serverUrl: String,
    session: TeamServerSession,
    current: ChessTeam,
    onCompleted: () -> Unit,
) {
    runCatching { withContext(Dispatchers.IO) { leaveTeamCall(serverUrl, session, current) } }
        .onSuccess {
            // The current game is saved before clearActiveTeamGame clears it.
            saveCurrentGame()
            stopDirectTransport()
            serverEventsJob?.cancel()
            serverEventsJob = null
            serverEventStream?.close()
            serverEventStream = null
            clearActiveTeamGame()
            serverTeamGames = emptyList()
            teamRepository.removeTeam(current.id)
            refreshTeam()
            teamMessage = "已离开团队：${current.name}"
            onCompleted()
        }
        .onFailure {
            // A null or blank exception message falls back to the default text.
            if (scope.isActive) teamMessage = it.message?.takeIf { value -> value.isNotBlank() } ?: "离开团队失败，请重试"
        }
}
