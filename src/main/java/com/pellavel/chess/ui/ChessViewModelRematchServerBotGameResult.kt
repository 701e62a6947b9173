package com.pellavel.chess.ui

import com.pellavel.chess.domain.ChessTeam
import com.pellavel.chess.domain.TeamMember

/** Creates a bot challenge through the blocking server API. */
internal fun createBotChallengeResult(
    serverUrl: String,
    session: TeamServerSession,
    current: ChessTeam,
    bot: TeamMember,
): TeamServerChallengeResult {
    // Targets the bot's member id, pinning the client to the session's stored key hash.
    return TeamServerClient(serverUrl, session.serverPublicKeyHash)
        .createChallenge(session, current.id, bot.id, true)
}
