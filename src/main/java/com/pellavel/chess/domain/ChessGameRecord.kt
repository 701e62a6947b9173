/*
 * A stored game holding its move strings, outcome, mode, player names, favorite flag and optional
 * team and challenge ids; a null result marks the game as unfinished.
 */
package com.pellavel.chess.domain

data class ChessGameRecord(
    val id: Long,
    val createdAt: Long,
    val difficulty: ChessDifficulty,
    val moves: List<String>,
    val result: ChessStatus?,
    val mode: ChessGameMode = ChessGameMode.VS_COMPUTER,
    val event: String = "",
    val whitePlayer: String = "白方",
    val blackPlayer: String = "黑方",
    val isFavorite: Boolean = false,
    val teamId: String? = null,
    val challengeId: String? = null
) {
    val moveCount: Int
        get() = moves.size

    val resultTitle: String
        get() = result?.title ?: "进行中"

    /**
     * In two-player modes, PLAYER_WON and BOT_WON are shown as a white win and a black win. A null
     * result and any status not listed fall to the fallback text.
     */
    val resultDetail: String
        get() = when (result) {
            ChessStatus.PLAYER_WON -> if (mode.isTwoPlayer) "白方获胜" else "你赢了"
            ChessStatus.BOT_WON -> if (mode.isTwoPlayer) "黑方获胜" else "深蓝获胜"
            ChessStatus.WHITE_WON -> "白方获胜"
            ChessStatus.BLACK_WON -> "黑方获胜"
            ChessStatus.DRAW -> "和棋"
            else -> "尚未结束"
        }
}
