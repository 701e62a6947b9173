/*
 * Marks the LAN link up and, for a direct host, starts the game.
 */
package com.pellavel.chess.ui

internal suspend fun ChessViewModel.onLanConnected() {
    lanConnected = true
    if (directTransport == null) return
    teamMessage = "扫码已连接，正在进入下棋页面"
    if (directHost) startHostDirectGame(connectedPeerId ?: "peer-scanner", "对手")
}
