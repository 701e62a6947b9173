package com.pellavel.chess.ui

import com.pellavel.chess.domain.TeamInvite

// Tries each candidate server in turn and rethrows the last failure if none knows the invite code.
internal suspend fun ChessViewModel.lookupServerInvite(
    serverUrls: List<String>,
    invite: TeamInvite,
): TeamInvite {
    // Holds the most recent failure so the caller sees why the last server tried rejected the
    // code.
    var lastError: Throwable? = null
    for (serverUrl in serverUrls) {
        try {
            val existingSession = teamRepository.loadServerSession(serverUrl)
            return TeamServerClient(serverUrl, existingSession?.serverPublicKeyHash)
                .getInvite(invite.inviteCode)
        } catch (error: Exception) {
            lastError = error
        }
    }
    // An empty server list reaches here with no error, so a code-0 exception is thrown instead.
    throw lastError ?: TeamServerException(0, "找不到邀请码对应的团队服务器")
}
