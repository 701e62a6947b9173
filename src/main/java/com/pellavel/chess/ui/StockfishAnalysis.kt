package com.pellavel.chess.ui

/** Result of analyzing a position. */
data class StockfishAnalysis(
    val bestMove: String?,     // move the engine suggests, null if none
    val scoreCp: Int,          // score in centipawns
    val mateIn: Int?,          // moves to a forced mate, null if none found
)
