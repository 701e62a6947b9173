/*
 * Round-trips game records through PgnCodec. sanMoves and moveText turn UCI into SAN with check,
 * mate, castling, en passant and promotion marks. export writes tags followed by the move text,
 * and importGame parses that back, as well as loose notation, under the id it is given. Failures
 * come as IllegalArgumentException naming the bad move by its position.
 */
package com.pellavel.chess.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class PgnCodecTest {
    /**
     * The quotes inside the white player's name test that export and import keep the name intact.
     */
    private fun record(vararg uci: String, result: ChessStatus? = null) = ChessGameRecord(
        id = 1L,
        createdAt = 0L,
        difficulty = ChessDifficulty.STOCKFISH_BEGINNER,
        moves = uci.toList(),
        result = result,
        mode = ChessGameMode.LOCAL_TWO_PLAYER,
        whitePlayer = "Ann \"A\"",
        blackPlayer = "Bob",
    )

    private fun import(text: String) = PgnCodec.importGame(text, 7L, 7L)

    @Test
    fun exportWritesSanSuffixesAndImportGivesTheSameGame() {
        // Covers en passant (e5d6), a pawn capture, castling on both sides and a capturing
        // promotion (c7b8q).
        val special = record(
            "e2e4", "a7a6", "e4e5", "d7d5", "e5d6", "g8f6", "d6c7", "e7e6",
            "g1f3", "f8e7", "f1c4", "e8g8", "e1g1", "b7b6", "c7b8q", "a8b8",
        )
        assertEquals(
            listOf(
                "e4", "a6", "e5", "d5", "exd6", "Nf6", "dxc7", "e6",
                "Nf3", "Be7", "Bc4", "O-O", "O-O", "b6", "cxb8=Q", "Rxb8",
            ),
            PgnCodec.sanMoves(special),
        )
        val check = record("e2e4", "d7d5", "f1b5", result = ChessStatus.DRAW)
        assertEquals("1. e4 d5 2. Bb5+", PgnCodec.moveText(check))
        val mate = record("f2f3", "e7e5", "g2g4", "d8h4", result = ChessStatus.BLACK_WON)
        assertEquals("1. f3 e5 2. g4 Qh4#", PgnCodec.moveText(mate))

        listOf(special, check, mate).forEach { original ->
            val text = PgnCodec.export(original)
            val imported = import(text)
            assertEquals(original.moves, imported.moves)
            assertEquals(original.result, imported.result)
            assertEquals(original.whitePlayer, imported.whitePlayer)
            assertEquals(7L, imported.id)
        }
        // With a null result, export writes "*" as the Result tag on line index 6.
        assertEquals("[Result \"*\"]", PgnCodec.export(special).lines()[6])
    }

    @Test
    fun importReadsLooseNotationAndNamesTheBadToken() {
        // Zero castling, a missing mate sign, comments, variations and NAGs are all read.
        val game = import("1. e4 {open} e5 2. Nf3 (2. f4) Nc6 \$1 3. Bc4 Nf6 4. 0-0 Bc5 ; line\n5. d3 d6")
        // Index 6 is white's fourth move, written as 0-0 in the text.
        assertEquals("e1g1", game.moves[6])
        assertEquals(null, game.result)
        assertEquals(listOf("f2f3", "e7e5", "g2g4", "d8h4"), import("f3 e5 g4 Qh4").moves)
        // The text has no mate sign and no result, so BLACK_WON must come from replaying the
        // moves.
        assertEquals(ChessStatus.BLACK_WON, import("f3 e5 g4 Qh4").result)

        val bad = assertThrows(IllegalArgumentException::class.java) { import("1. e4 e5 2. Ke3 Nc6") }
        // Move numbers are not counted, so Ke3 is the third move.
        assertEquals("无法识别第 3 个着法：Ke3", bad.message)
        val tagsOnly = assertThrows(IllegalArgumentException::class.java) { import("[White \"A\"]\n\n*") }
        assertEquals("PGN 中没有可 replay 的着法", tagsOnly.message)
        // export replays the record. The second e2e4 finds no pawn on e2, so export fails and
        // names half-move 2.
        val illegal = assertThrows(IllegalArgumentException::class.java) { PgnCodec.export(record("e2e4", "e2e4")) }
        assertEquals("棋谱第 2 手包含非法着法：e2e4", illegal.message)
    }
}
