/*
 * Only sets the view model's team-server connected flag to true.
 */
package com.pellavel.chess.ui

internal fun ChessViewModel.connectTeamServer() {
    teamServerConnected = true
}
