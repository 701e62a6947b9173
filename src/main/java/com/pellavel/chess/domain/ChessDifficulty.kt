/*
 * Four engine levels, each pairing display texts with a StockfishConfig; the strongest level uses
 * StockfishConfig.FULL_STRENGTH instead of listed values.
 */
package com.pellavel.chess.domain

enum class ChessDifficulty(
    val title: String,
    val subtitle: String,
    val stockfishConfig: StockfishConfig
) {
    STOCKFISH_BEGINNER("入门练习", "Stockfish 低强度，适合熟悉棋子规则", StockfishConfig(200, 0, true, 1320, 1, 16)),
    STOCKFISH_TACTICIAN("战术对手", "Stockfish 初级强度，开始寻找战术", StockfishConfig(350, 5, true, 1500, 1, 24)),
    STOCKFISH_ADVANCED("高级挑战", "Stockfish 中高级强度，主动争夺中心和子力", StockfishConfig(650, 10, true, 1800, 2, 32)),
    STOCKFISH_MASTER("深蓝棋擎", "Stockfish 高强度，挑战完整的本地引擎实力", StockfishConfig.FULL_STRENGTH)
}
