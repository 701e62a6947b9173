package com.pellavel.chess.ui

import com.pellavel.chess.domain.ChessTeam

/** Performs a blocking roster refresh for the current server team. */
internal fun ChessViewModel.refreshServerTeamResult(
    serverUrl: String,
    session: TeamServerSession,
    current: ChessTeam,
): TeamServerJoinResult {
    // Each refresh resends the team's invite code and the current display name.
    return TeamServerClient(serverUrl, session.serverPublicKeyHash)
        .refreshTeam(session, current.id, current.inviteCode, displayName)
}
