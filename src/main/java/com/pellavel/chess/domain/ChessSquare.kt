package com.pellavel.chess.domain

/**
 * Row 0 is rank 8 (Black's back rank) and row 7 is rank 1; column 0 is file a and column 7 is
 * file h. Squares off the board can be built; they are simply never keys of a board.
 */
data class ChessSquare(val row: Int, val column: Int) {
    /**
     * Algebraic name, e.g. row 7, column 4 gives "e1".
     */
    val notation: String
        get() = "${'a' + column}${8 - row}"
}
