package com.pellavel.chess.ui

import com.pellavel.chess.domain.TeamInviteTransport

/**
 * An error while a link is connected only shows its message. Before any link, the unfinished
 * Bluetooth pairing, or the host that did not start, is dropped so the board works again.
 */
internal suspend fun ChessViewModel.onBluetoothError(message: String) {
    showTeamMessage(message)
    if (lanConnected || directTransport != TeamInviteTransport.BLUETOOTH) return
    // A host whose invite is live keeps waiting, as it does when a link closes.
    if (directHost && lanInvitePayload != null) return
    stopDirectTransport()
}
