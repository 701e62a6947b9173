package com.pellavel.chess.ui

import com.pellavel.chess.domain.TeamInviteTransport

internal suspend fun ChessViewModel.onDirectTransportClosed() {
    // Nothing is reset when no direct transport is active.
    val transport = directTransport ?: return
    // The peer is marked offline while its id is still known.
    connectedPeerId?.let { peerId -> teamRepository.setMemberOnline(peerId, false) }
    connectedPeerId = null
    refreshTeam()
    lanConnected = false
    directPeerReady = false
    // A host with a live invite goes back to waiting; an unfinished pairing is dropped.
    if (directHost && lanInvitePayload != null) {
        directPairingState = DirectPairingState.Hosting
    } else if (isDirectPairingInProgress()) {
        directPairingState = DirectPairingState.Idle
    }
    teamMessage = when (transport) {
        TeamInviteTransport.BLUETOOTH -> "蓝牙连接已断开；已保存的棋谱仍可查看"
        else -> "局域网连接已断开；已保存的棋谱仍可查看"
    }
}
