/*
 * Pairs a captured chess piece with a square and an integer revision; the type is private to this
 * file.
 */
package com.pellavel.chess.ui.games

import com.pellavel.chess.domain.ChessPiece
import com.pellavel.chess.domain.ChessSquare

private data class CapturedPieceDisplay(
    val piece: ChessPiece,
    val square: ChessSquare,
    val revision: Int,
)
