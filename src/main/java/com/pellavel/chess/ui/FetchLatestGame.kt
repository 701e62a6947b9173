/*
 * Builds a client from the server URL and the session's public-key hash, then fetches one game by
 * id.
 */
package com.pellavel.chess.ui

internal suspend fun fetchLatestGame(
    serverUrl: String,
    session: TeamServerSession,
    gameId: String
): TeamServerGame {
    val client = TeamServerClient(serverUrl, session.serverPublicKeyHash)
    return client.getGame(session, gameId)
}
