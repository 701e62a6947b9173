package com.pellavel.chess.domain

data class ChessLesson(
    val id: String,
    val recordId: Long,
    val title: String,
    val category: String,
    val summary: String,
    val keyIdea: String,
    val moves: List<String>,
    val result: ChessStatus? = null
) {
    /**
     * Always passes 0L and STOCKFISH_BEGINNER; result stays null unless the lesson sets one.
     */
    fun asRecord(): ChessGameRecord {
        return ChessGameRecord(
            recordId,
            0L,
            ChessDifficulty.STOCKFISH_BEGINNER,
            moves,
            result
        )
    }
}
