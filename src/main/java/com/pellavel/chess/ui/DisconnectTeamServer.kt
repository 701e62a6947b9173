/*
 * Only sets the view model's team-server connected flag to false.
 */
package com.pellavel.chess.ui

internal fun ChessViewModel.disconnectTeamServer() {
    teamServerConnected = false
}
