/*
 * One move between two squares, with optional promotion and en passant or castle flags, rendered
 * as dashed text or as UCI text.
 */
package com.pellavel.chess.domain

data class ChessMove(
    val from: ChessSquare,
    val to: ChessSquare,
    val promotion: ChessPieceType? = null,
    val isEnPassant: Boolean = false,
    val isCastle: Boolean = false
) {
    /**
     * Joins the two square notations with a dash; promotion and the flags are left out.
     */
    val notation: String
        get() = "${from.notation}-${to.notation}"

    val uciNotation: String
        get() {
            // Only queen, rook, bishop and knight add a letter; a null or any other type adds
            // nothing.
            val promotionSuffix = when (promotion) {
                ChessPieceType.QUEEN -> "q"
                ChessPieceType.ROOK -> "r"
                ChessPieceType.BISHOP -> "b"
                ChessPieceType.KNIGHT -> "n"
                else -> ""
            }
            // Squares run together, then the letter: if the notations are a7 and a8 with a queen
            // promotion, this gives "a7a8q".
            return "${from.notation}${to.notation}$promotionSuffix"
        }
}
