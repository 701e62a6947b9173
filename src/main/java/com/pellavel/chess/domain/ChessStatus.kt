package com.pellavel.chess.domain

/**
 * PLAYER_ and BOT_ values belong to VS_COMPUTER games, WHITE_ and BLACK_ values to two-player
 * games; DRAW covers stalemate and the fifty-move rule in both.
 */
enum class ChessStatus(val title: String) {
    PLAYER_TURN("轮到你了"),
    BOT_THINKING("电脑思考中"),
    WHITE_TURN("白方回合"),
    BLACK_TURN("黑方回合"),
    PLAYER_WON("恭喜，你赢了！"),
    BOT_WON("电脑获胜"),
    WHITE_WON("白方获胜"),
    BLACK_WON("黑方获胜"),
    DRAW("和棋")
}
