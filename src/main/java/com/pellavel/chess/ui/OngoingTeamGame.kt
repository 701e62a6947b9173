/*
 * Summarizes an unfinished team game with its opponent and whose turn it is.
 */
package com.pellavel.chess.ui

import com.pellavel.chess.domain.ChessColor
import com.pellavel.chess.domain.ChessGameRecord

data class OngoingTeamGame(
    val record: ChessGameRecord,
    val opponentName: String,
    val currentTurn: ChessColor,
    val localColor: ChessColor?,
) {
    /**
     * False whenever localColor is null.
     */
    val isMyTurn: Boolean get() = localColor == currentTurn
}
