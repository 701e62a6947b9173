/*
 * Applies one live server event to the view model and reports any failure other than coroutine
 * cancellation as the team message.
 */
package com.pellavel.chess.ui

import java.util.concurrent.CancellationException

internal fun ChessViewModel.applyTeamServerEvent(
    client: TeamServerClient,
    session: TeamServerSession,
    teamId: String,
    event: TeamServerEvent
) {
    try {
        applyServerEvent(client, session, teamId, event)
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the coroutine still stops instead of showing an error.
        throw error
    } catch (error: Exception) {
        teamMessage = error.message?.ifBlank { null } ?: "团队实时同步失败"
    }
}
