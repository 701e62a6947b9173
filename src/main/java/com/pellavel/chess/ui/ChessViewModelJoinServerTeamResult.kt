package com.pellavel.chess.ui

import com.pellavel.chess.domain.TeamInvite

/** Loads the stored server session when present, then performs the blocking join request. */
internal fun ChessViewModel.joinServerTeamResult(serverUrl: String, invite: TeamInvite): TeamServerJoinResult {
    val session = teamRepository.loadServerSession(serverUrl)
    // The invite's key hash wins; the stored session's hash is used only when the invite lacks
    // one.
    return TeamServerClient(serverUrl, invite.serverPublicKeyHash ?: session?.serverPublicKeyHash)
        .joinTeam(invite.inviteCode, displayName, session)
}
