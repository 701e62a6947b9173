/*
 * The two sides, each with a fixed display title; opposite swaps white and black.
 */
package com.pellavel.chess.domain

enum class ChessColor(val title: String) {
    WHITE("白方"),
    BLACK("黑方");

    val opposite: ChessColor
        get() = if (this == WHITE) BLACK else WHITE
}
