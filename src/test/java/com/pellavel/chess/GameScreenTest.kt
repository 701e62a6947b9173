/*
 * Plays the chess screen through MainActivity by tapping squares and buttons. After each step it
 * checks the view model, the saved history and the texts shown on screen. Each move goes through
 * the inherited move helper, which taps the from-square tag and then the to-square tag of a UCI
 * string, so every later assertion relies on the board having accepted both taps.
 */
package com.pellavel.chess

import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.pellavel.chess.domain.ChessGameMode
import com.pellavel.chess.domain.ChessStatus
import com.pellavel.chess.ui.GameHistoryRepository
import com.pellavel.chess.ui.StockfishDownloadState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GameScreenTest : MainActivityTest() {
    @Test
    fun startShowsTheBoardAndStatus() {
        rule.onNodeWithTag("square_e1").assertExists()
        rule.onNodeWithTag("square_h8").assertExists()
        // With no tap made, the title is the PLAYER_TURN one of the default mode; the two-player
        // test below sees WHITE_TURN instead.
        rule.onNodeWithTag("status_title").assertTextEquals(strings.statusTitle(ChessStatus.PLAYER_TURN))
    }

    @Test
    fun twoPlayerGameWithSpecialMovesUndoRestartIsSaved() {
        tap("mode_local_two_player")
        // The list includes en passant (e5d6 takes the d5 pawn), both castlings (e8g8 and e1g1)
        // and a capture-promotion on b8; that last move waits for the promotion choice tapped
        // next.
        val moves = listOf(
            "e2e4", "a7a6", "e4e5", "d7d5", "e5d6", "g8f6", "d6c7", "e7e6",
            "g1f3", "f8e7", "f1c4", "e8g8", "e1g1", "b7b6", "c7b8",
        )
        moves.forEach(::move)
        rule.onNodeWithTag("promotion_knight").performClick()
        val game = viewModel.chess
        // The promotion completes the fifteenth move rather than adding a sixteenth, so moveCount
        // equals the list size.
        assertEquals(moves.size, game.moveCount)
        assertTrue(game.fen().startsWith("rNbq1rk1/4bppp/pp2pn2/8/2B5/5N2/PPPP1PPP/RNBQ1RK1 b"))
        // White took the d5 pawn, the c7 pawn and the b8 knight; 5 equals 1 + 1 + 3 for those
        // pieces.
        rule.onNodeWithTag("white_captures").assertTextEquals("${strings.whiteCaptures} 5")

        tap("undo")
        // Undo removes the whole promotion move, going from 15 to 14, so c7b8 can be played again
        // with a queen.
        assertEquals(moves.size - 1, viewModel.chess.moveCount)
        move("c7b8")
        rule.onNodeWithTag("promotion_queen").performClick()
        rule.waitForIdle()
        val saved = GameHistoryRepository(rule.activity).load().single()
        assertEquals(ChessGameMode.LOCAL_TWO_PLAYER, saved.mode)
        // single() shows that the saved record is one game updated in place, and that it ends with
        // the queen promotion stored as c7b8q.
        assertEquals(moves.dropLast(1) + "c7b8q", saved.moves)

        tap("restart")
        assertEquals(0, viewModel.chess.moveCount)
        rule.onNodeWithTag("status_title").assertTextEquals(strings.statusTitle(ChessStatus.WHITE_TURN))
        // Restarting keeps the earlier saved record and, with no moves made yet, adds none.
        assertEquals(1, GameHistoryRepository(rule.activity).load().size)

        listOf("e2e4", "f7f6", "d1h5").forEach(::move)
        // Qh5 checks along the h5–e8 diagonal opened by f7f6; g7g6 blocks it, and the detail text
        // goes back to the plain turn text.
        rule.onNodeWithTag("status_detail").assertTextEquals(strings.blackInCheckTwo)
        move("g7g6")
        rule.onNodeWithTag("status_detail").assertTextEquals(strings.statusDetail(ChessStatus.WHITE_TURN))
    }

    @Test
    fun computerWaitsForStockfishWhoseDownloadFailsHere() {
        assertEquals(StockfishDownloadState.NotDownloaded, viewModel.stockfishDownloadState)
        move("e2e4")
        // In the default mode a move waits for Stockfish, so before any download the tap leaves
        // moveCount at 0.
        assertEquals(0, viewModel.chess.moveCount)

        tap("download_stockfish")
        // Only a Failed state with a non-blank message is required, and after it moves are still
        // refused.
        rule.waitUntil(20_000) { viewModel.stockfishDownloadState is StockfishDownloadState.Failed }
        val failure = viewModel.stockfishDownloadState as StockfishDownloadState.Failed
        assertTrue(failure.message.isNotBlank())
        rule.onNodeWithTag("stockfish_error").performScrollTo().assertTextEquals(failure.message)
        move("e2e4")
        assertEquals(0, viewModel.chess.moveCount)
    }
}
