/*
 * Submits one UCI move for a game, sending the expected ply and a fresh random UUID with each
 * request.
 */
package com.pellavel.chess.ui

import java.util.UUID

internal suspend fun submitServerMoveRequest(
    serverUrl: String,
    session: TeamServerSession,
    gameId: String,
    uci: String,
    expectedPly: Int
): TeamServerGame {
    val client = TeamServerClient(serverUrl, session.serverPublicKeyHash)
    return client.submitMove(session, gameId, uci, expectedPly, UUID.randomUUID().toString())
}
