/*
 * Four flags for which castles each side may still make, all true by default.
 */
package com.pellavel.chess.domain

data class ChessCastlingRights(
    val whiteKingSide: Boolean = true,
    val whiteQueenSide: Boolean = true,
    val blackKingSide: Boolean = true,
    val blackQueenSide: Boolean = true
)
