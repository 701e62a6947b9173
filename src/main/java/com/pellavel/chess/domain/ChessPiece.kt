/*
 * Pairs a piece type with its colour; equal pairs compare equal.
 */
package com.pellavel.chess.domain

data class ChessPiece(
    val type: ChessPieceType,
    val color: ChessColor
)
