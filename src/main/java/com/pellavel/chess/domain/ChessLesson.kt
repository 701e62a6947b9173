/*
 * Lesson data (texts, a move list and an optional target status) that can be turned into a game
 * record.
 */
package com.pellavel.chess.domain

data class ChessLesson(
    val id: String,
    val customBoardId: Long,
    val title: String,
    val subtitle: String,
    val coach: String,
    val concept: String,
    val moves: List<String>,
    val targetStatus: ChessStatus? = null
) {
    fun asRecord(): ChessGameRecord {
        // Arguments are positional, so their order must match ChessGameRecord's constructor;
        // title, subtitle, coach and concept are not carried over.
        return ChessGameRecord(
            customBoardId,
            0L,
            ChessDifficulty.STOCKFISH_BEGINNER,
            moves,
            targetStatus
        )
    }
}
