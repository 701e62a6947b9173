package com.pellavel.chess.domain

enum class ChessPieceType(val value: Int) {
    PAWN(1),
    KNIGHT(3),
    BISHOP(3),
    ROOK(5),
    QUEEN(9),
    KING(100);

    /**
     * Points added to a capture score. A king is never captured, so it scores nothing.
     */
    val captureValue: Int
        get() = if (this == KING) 0 else value
}
