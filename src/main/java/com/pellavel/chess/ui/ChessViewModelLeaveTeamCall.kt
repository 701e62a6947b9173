package com.pellavel.chess.ui

import com.pellavel.chess.domain.ChessTeam

/** Calls the blocking client leave endpoint for a server team. */
internal fun leaveTeamCall(serverUrl: String, session: TeamServerSession, current: ChessTeam) {
    // Pins the client to the key hash stored with the session.
    TeamServerClient(serverUrl, session.serverPublicKeyHash).leaveTeam(session, current.id)
}
