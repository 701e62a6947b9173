/*
 * Three game modes with display texts; isTwoPlayer is true for the local and team modes and false
 * for VS_COMPUTER.
 */
package com.pellavel.chess.domain

enum class ChessGameMode(
    val title: String,
    val subtitle: String
) {
    VS_COMPUTER("人机对战", "你执白，黑方由深蓝棋擎应战"),
    LOCAL_TWO_PLAYER("本机双人", "两位玩家轮流在同一台设备上对弈"),
    TEAM_BATTLE("团队作战", "团队成员轮流落子，棋谱会保留在团队对局中");

    val isTwoPlayer: Boolean
        get() = this == LOCAL_TWO_PLAYER || this == TEAM_BATTLE
}
