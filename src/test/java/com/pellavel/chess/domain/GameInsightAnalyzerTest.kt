/*
 * Feeds short UCI games to GameInsightAnalyzer.analyze and pins the exact text of its three
 * outputs: winnerTechnique, loserWeakness and brightSpot. The cases cover a game with no result, a
 * game whose loser made no legal move, a checkmate, checks plus captures, and a won rook. Together
 * they show which phrase each feature selects. Mode matters too: the two-player mate and the
 * vs-computer games word brightSpot differently.
 */
package com.pellavel.chess.domain

import org.junit.Assert.assertEquals
import org.junit.Test

class GameInsightAnalyzerTest {
    /**
     * Only the mode, the result and the moves vary between cases. Id, timestamp and difficulty are
     * fixed.
     */
    private fun analyze(mode: ChessGameMode, result: ChessStatus?, vararg uci: String) =
        GameInsightAnalyzer.analyze(ChessGameRecord(1L, 0L, ChessDifficulty.STOCKFISH_BEGINNER, uci.toList(), result, mode))

    @Test
    fun unfinishedAndOneSidedGames() {
        val open = analyze(ChessGameMode.VS_COMPUTER, null, "e2e4", "e7e5")
        assertEquals("局面仍在发展，优先寻找将军、吃子和直接威胁。", open.winnerTechnique)
        assertEquals("还没有最终胜负；每一步都先检查对手的将军、吃子和下一步威胁。", open.loserWeakness)
        assertEquals("你的每一步都在积累经验；下一局可以先关注王安全，再寻找主动的强制着法。", open.brightSpot)

        // The illegal second move is dropped, so the loser made no move at all.
        val oneSided = analyze(ChessGameMode.VS_COMPUTER, ChessStatus.PLAYER_WON, "e2e4", "e2e5")
        assertEquals("保持了子力协调并持续推进计划，耐心把优势转化成了胜势。", oneSided.winnerTechnique)
        assertEquals("对手几乎没有获得正常展开的机会，局面很快就结束了。", oneSided.loserWeakness)
    }

    @Test
    fun winnerTechniquesAndLoserWeaknessesInPriorityOrder() {
        val foolsMate = analyze(ChessGameMode.LOCAL_TWO_PLAYER, ChessStatus.BLACK_WON, "f2f3", "e7e5", "g2g4", "d8h4")
        assertEquals("用将军制造了强制应对。", foolsMate.winnerTechnique)
        assertEquals("可以加强王的安全和每步的威胁检查：落子前先问自己‘对手下一步最强的回应是什么？’", foolsMate.loserWeakness)
        assertEquals("本局亮点：有将军手段。", foolsMate.brightSpot)

        // White checks twice (Bb5+, Qxf7+) and takes a pawn, then the rook on h8.
        val checks = analyze(
            ChessGameMode.VS_COMPUTER, ChessStatus.PLAYER_WON,
            "e2e4", "d7d5", "f1b5", "c7c6", "d1h5", "a7a6", "h5f7", "e8d7",
        )
        assertEquals("用将军制造了强制应对，通过主动吃子积累了子力优势。", checks.winnerTechnique)
        assertEquals("王的安全承压较大，连续的将军让防守方很难恢复主动。", checks.loserWeakness)
        assertEquals("你的亮点：有主动吃子、敢于将军，继续保持这种主动性！", checks.brightSpot)

        // The same game continues with Qxg8, axb5 and Qxh8. Winning the rook turns the loser text
        // into the high-value-piece weakness, with a count of 1.
        val rookTaken = analyze(
            ChessGameMode.VS_COMPUTER, ChessStatus.PLAYER_WON,
            "e2e4", "d7d5", "f1b5", "c7c6", "d1h5", "a7a6", "h5f7", "e8d7", "f7g8", "a6b5", "g8h8",
        )
        assertEquals("关键弱点是高价值子力保护不足，对手借此赢得了1次重要交换。", rookTaken.loserWeakness)
    }
}
