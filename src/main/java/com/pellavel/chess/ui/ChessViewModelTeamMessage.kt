package com.pellavel.chess.ui

/**
 * Replaces any previous team message outright.
 */
internal suspend fun ChessViewModel.showTeamMessage(message: String) {
    teamMessage = message
}
