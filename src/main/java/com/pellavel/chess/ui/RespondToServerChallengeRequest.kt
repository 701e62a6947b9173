/*
 * Builds a client pinned to the session's server key hash and sends the accept or decline for one
 * challenge id.
 */
package com.pellavel.chess.ui

import com.pellavel.chess.domain.TeamChallenge

internal suspend fun respondToServerChallengeRequest(
    serverUrl: String,
    session: TeamServerSession,
    challenge: TeamChallenge,
    accept: Boolean,
): TeamServerChallengeResult =
    TeamServerClient(
        serverUrl,
        session.serverPublicKeyHash,
    ).respondToChallenge(session, challenge.id, accept)
