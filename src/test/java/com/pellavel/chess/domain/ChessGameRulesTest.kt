/*
 * Checks ChessGame's end-of-game rules, castling legality and FEN output by replaying lists of UCI
 * moves. play() looks up each move among legalMoves(turn) and applies it with playLocalMove. It
 * fails with the move and the current FEN if the move is missing or refused, so every listed move
 * must be legal in sequence.
 */
package com.pellavel.chess.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ChessGameRulesTest {
    private fun twoPlayer(vararg uci: String) = ChessGame(mode = ChessGameMode.LOCAL_TWO_PLAYER).apply { play(*uci) }

    private fun ChessGame.play(vararg uci: String) = uci.forEach { move ->
        val legal = legalMoves(turn).firstOrNull { it.uciNotation == move }
        assertTrue("illegal $move in ${fen()}", legal != null && playLocalMove(legal))
    }

    @Test
    fun checkmateAndStalemateEndTheGame() {
        val foolsMate = twoPlayer("f2f3", "e7e5", "g2g4", "d8h4")
        assertEquals(ChessStatus.BLACK_WON, foolsMate.status)
        assertTrue(foolsMate.legalMoves(ChessColor.WHITE).isEmpty())

        // The default game is against the computer. Even indices go through playPlayerMove as
        // white and odd ones through playBotMove, and the mate yields PLAYER_WON rather than a
        // colour result.
        val vsComputer = ChessGame()
        listOf("e2e4", "e7e5", "d1h5", "b8c6", "f1c4", "g8f6", "h5f7").forEachIndexed { index, uci ->
            val move = vsComputer.legalMoves(vsComputer.turn).first { it.uciNotation == uci }
            assertTrue(if (index % 2 == 0) vsComputer.playPlayerMove(move) else vsComputer.playBotMove(move))
        }
        assertEquals(ChessStatus.PLAYER_WON, vsComputer.status)

        // After white's 19th half-move, black is to move with no legal move and is not in check,
        // so the game is drawn.
        val stalemate = twoPlayer(
            "e2e3", "a7a5", "d1h5", "a8a6", "h5a5", "h7h5", "h2h4", "a6h6", "a5c7", "f7f6",
            "c7d7", "e8f7", "d7b7", "d8d3", "b7b8", "d3h7", "b8c8", "f7g6", "c8e6",
        )
        assertEquals(ChessStatus.DRAW, stalemate.status)
        assertFalse(stalemate.isInCheck(ChessColor.BLACK))
    }

    @Test
    fun fiftyMovesWithoutCaptureOrPawnMoveDraw() {
        val game = twoPlayer()
        // 24 rounds of four knight moves make 96 half-moves, and three more make 99, so the game
        // is still going. The 100th half-move draws, and the FEN ends with halfmove clock 100 and
        // fullmove 51.
        repeat(24) { game.play("g1f3", "g8f6", "f3g1", "f6g8") }
        game.play("g1f3", "g8f6", "f3g1")
        assertEquals(ChessStatus.BLACK_TURN, game.status)
        game.play("f6g8")
        assertEquals(ChessStatus.DRAW, game.status)
        assertTrue(game.fen().endsWith(" 100 51"))
    }

    @Test
    fun castlingThroughAnAttackedSquareIsRefused() {
        // The a6 bishop sees f1 along the diagonal through e2, which e2e4 emptied, so kingside
        // castling is refused. d2d3 then blocks that line and castling is played.
        val game = twoPlayer("e2e4", "b7b6", "g2g3", "c8a6", "f1h3", "b8c6", "g1f3", "g8f6")
        assertFalse(game.legalMoves(ChessColor.WHITE).any { it.uciNotation == "e1g1" })
        game.play("d2d3", "e7e6", "e1g1")
        assertTrue(game.fen().startsWith("r2qkb1r/p1pp1ppp/bpn1pn2/8/4P3/3P1NPB/PPP2P1P/RNBQ1RK1 b kq"))
    }

    @Test
    fun fenTracksSideCastlingRightsAndEnPassant() {
        val game = twoPlayer()
        assertEquals("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1", game.fen())
        game.play("e2e4", "a7a6", "e4e5", "d7d5")
        // d7d5 lands beside the pawn on e5, so the FEN names d6 as the en passant target square.
        assertEquals("rnbqkbnr/1pp1pppp/p7/3pP3/8/8/PPPP1PPP/RNBQKBNR w KQkq d6 0 3", game.fen())
        game.play("e5d6", "e8d7")
        // e5d6 takes en passant and removes the d5 pawn. The king move then drops black's kq
        // rights and makes the halfmove clock 1.
        assertEquals("rnbq1bnr/1ppkpppp/p2P4/8/8/8/PPPP1PPP/RNBQKBNR w KQ - 1 4", game.fen())
    }
}
