/*
 * Marks the team server connected, then applies the received snapshot for this session and team.
 */
package com.pellavel.chess.ui

internal fun ChessViewModel.applyTeamServerSnapshot(
    session: TeamServerSession,
    teamId: String,
    snapshot: TeamServerSnapshot
) {
    teamServerConnected = true
    applyServerSnapshot(session, teamId, snapshot)
}
