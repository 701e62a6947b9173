/*
 * Replays a finished game's recorded moves and turns them into three short text insights: why the
 * game was decided, what the defending side could improve, and the player's highlights. Each
 * notation is matched against the replay's legal moves for the side to move and applied through
 * the mode-appropriate call. The result is then tagged with capture and check facts. The winner
 * comes from the recorded result, and every later text choice filters these observed moves by
 * colour.
 */
package com.pellavel.chess.domain

object GameInsightAnalyzer {
    fun analyze(record: ChessGameRecord): GameInsights {
        val replay = ChessGame(record.difficulty, record.mode)
        val moves = record.moves.mapNotNull { notation ->
            val expectedColor = replay.turn
            // A notation matching no legal move is dropped, and the replay is not advanced for it.
            val move = replay.legalMoves(expectedColor).firstOrNull { it.uciNotation == notation } ?: return@mapNotNull null
            // Captured piece is read before the move is applied, while it is still on the board.
            val captured = replay.capturedPiece(move)
            // Two-player games use local moves; otherwise white moves go through the player call
            // and black through the bot call.
            val applied = if (record.mode.isTwoPlayer) {
                replay.playLocalMove(move)
            } else if (expectedColor == ChessColor.WHITE) {
                replay.playPlayerMove(move)
            } else {
                replay.playBotMove(move)
            }
            if (!applied) return@mapNotNull null
            ObservedMove(
                color = expectedColor,
                move = move,
                captured = captured,
                givesCheck = replay.isInCheck(expectedColor.opposite)
            )
        }

        val winner = when (record.result) {
            ChessStatus.PLAYER_WON, ChessStatus.WHITE_WON -> ChessColor.WHITE
            ChessStatus.BOT_WON, ChessStatus.BLACK_WON -> ChessColor.BLACK
            else -> null
        }
        // With no winner (draw or unfinished), both lists are empty, so no key reasons are found.
        val winnerMoves = winner?.let { actor -> moves.filter { it.color == actor } }.orEmpty()
        val loserMoves = winner?.opposite?.let { loser -> moves.filter { it.color == loser } }.orEmpty()
        val keyReasons = buildList {
            if (winnerMoves.any { it.givesCheck }) add("用将军制造了强制应对")
            if (winnerMoves.any { it.captured != null }) add("通过主动吃子积累了子力优势")
            if (winnerMoves.any { it.move.isCastle }) add("及时王车易位，先保证了王的安全")
            if (winnerMoves.any { it.move.promotion != null }) add("抓住机会完成了兵的升变")
        }
        val reason = if (keyReasons.isNotEmpty()) {
            // Only the first two reasons are kept, in check, capture, castle, promotion order; a
            // winner who checked and castled gets those two.
            keyReasons.take(2).joinToString("，") + "。"
        } else if (winner == null) {
            "局面仍在发展，优先寻找将军、吃子和直接威胁。"
        } else {
            "保持了子力协调并持续推进计划，耐心把优势转化成了胜势。"
        }

        // Winner's captures of the loser's rook-or-higher pieces
        val majorPieceCaptures = moves.count { observed ->
            val captured = observed.captured
            // Counts winner captures of pieces whose type value is at least the rook's value.
            observed.color == winner && captured != null &&
                captured.color == winner?.opposite &&
                captured.type.value >= ChessPieceType.ROOK.value
        }
        val checksAgainstKing = winnerMoves.count { it.givesCheck }
        // Branch order sets priority. Major-piece captures win over repeated checks, and "loserMoves
        // empty" is reached only after both are ruled out.
        val defensiveImprovement = when {
            winner == null -> "还没有最终胜负；每一步都先检查对手的将军、吃子和下一步威胁。"
            // A queen capture plus three checks lands here, not on the check branch.
            majorPieceCaptures > 0 -> "关键弱点是高价值子力保护不足，对手借此赢得了${majorPieceCaptures}次重要交换。"
            checksAgainstKing >= 2 -> "王的安全承压较大，连续的将军让防守方很难恢复主动。"
            loserMoves.isEmpty() -> "对手几乎没有获得正常展开的机会，局面很快就结束了。"
            else -> "可以加强王的安全和每步的威胁检查：落子前先问自己‘对手下一步最强的回应是什么？’"
        }

        // White is treated as the player side for the highlights.
        val playerMoves = moves.filter { it.color == ChessColor.WHITE }
        val playerStrengths = buildList {
            if (playerMoves.any { it.captured != null }) add("有主动吃子")
            if (playerMoves.any { it.givesCheck }) add("敢于将军")
            if (playerMoves.any { it.move.isCastle }) add("完成王车易位")
            if (playerMoves.any { it.move.promotion != null }) add("成功升变")
        }
        // Two-player mode draws highlights from both sides' moves, keeps at most two, and falls
        // back to a fixed line when none apply.
        val strengthText = if (record.mode.isTwoPlayer) {
            val twoPlayerHighlights = listOf(
                moves.any { it.captured != null }.takeIf { it }?.let { "出现主动吃子" },
                moves.any { it.givesCheck }.takeIf { it }?.let { "有将军手段" },
                moves.any { it.move.isCastle }.takeIf { it }?.let { "完成王车易位" }
            ).filterNotNull().take(2)
            "本局亮点：${twoPlayerHighlights.ifEmpty { listOf("双方都在积累实战经验") }.joinToString("、")}。"
        } else if (playerStrengths.isNotEmpty()) {
            "你的亮点：" + playerStrengths.take(2).joinToString("、") + "，继续保持这种主动性！"
        } else {
            "你的每一步都在积累经验；下一局可以先关注王安全，再寻找主动的强制着法。"
        }

        return GameInsights(reason, defensiveImprovement, strengthText)
    }

    /**
     * One applied move with facts captured around its application.
     */
    private data class ObservedMove(
        val color: ChessColor,
        val move: ChessMove,
        val captured: ChessPiece?,
        val givesCheck: Boolean
    )
}
