/*
 * Replays every lesson in ChessLessons as a game record. The customBoardIds must run from 9001 to
 * 9019 in order and the ids must be distinct. Each move must be legal, with even indices played as
 * the player's moves and odd ones as the bot's. PGN must give one SAN move per lesson move, and
 * any lesson with a targetStatus has to end in PLAYER_WON.
 */
package com.pellavel.chess.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ChessLessonsTest {
    @Test
    fun everyLessonReplaysLegallyAndItsMatesAreMates() {
        assertEquals((9001L..9019L).toList(), ChessLessons.all.map { it.customBoardId })
        assertEquals(ChessLessons.all.size, ChessLessons.all.map { it.id }.toSet().size)
        ChessLessons.all.forEach { lesson ->
            val record = lesson.asRecord()
            val game = ChessGame(record.difficulty, record.mode)
            record.moves.forEachIndexed { index, uci ->
                val move = game.legalMoves(game.turn).firstOrNull { it.uciNotation == uci }
                val played = move != null &&
                    if (index % 2 == 0) game.playPlayerMove(move) else game.playBotMove(move)
                assertTrue("${lesson.id}: move ${index + 1} $uci", played)
            }
            assertEquals(lesson.moves.size, PgnCodec.sanMoves(record).size)
            if (lesson.targetStatus != null) {
                assertEquals(lesson.id, ChessStatus.PLAYER_WON, game.status)
            }
        }
    }
}
