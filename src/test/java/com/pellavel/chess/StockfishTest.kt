/*
 * Exercises the Stockfish download, a computer reply and position analysis through MainActivity
 * against a local StockfishNetworkServer. Each test instance starts a server when it is
 * constructed and points the stockfish.networks.url property at it; this happens before the rules
 * start the activity. stopServer stops the server and clears the property after each test.
 * download taps the button and then idles the main looper until the state leaves Downloading, so
 * the checks that follow see Ready or Failed.
 */
package com.pellavel.chess

import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.pellavel.chess.domain.ChessColor
import com.pellavel.chess.domain.ChessDifficulty
import com.pellavel.chess.domain.ChessGame
import com.pellavel.chess.stub.StockfishNetworkServer
import com.pellavel.chess.ui.GameHistoryRepository
import com.pellavel.chess.ui.StockfishDownloadState
import com.pellavel.chess.ui.StockfishEngine
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Download, play and analysis with the stand-ins: the download server on the network files that
 * stubs/stockfish_networks.py wrote, and the native library that hands the engine's work to
 * Debian's stockfish. They stay in this one class, because the JVM lets only one class loader (here
 * one Robolectric sandbox) load the native library.
 */
@RunWith(RobolectricTestRunner::class)
class StockfishTest : MainActivityTest() {
    private val networks = File("target/stockfish-networks")
    /**
     * JUnit builds a new instance for each test, so every test gets its own server from this
     * initializer.
     */
    private var server = serve(networks)

    /**
     * serve also repoints the app by resetting the URL property, which lets a test swap the folder
     * being served.
     */
    private fun serve(folder: File) = StockfishNetworkServer(folder).start().also {
        System.setProperty("stockfish.networks.url", it.url)
    }

    @After
    fun stopServer() {
        server.stop()
        System.clearProperty("stockfish.networks.url")
    }

    private fun download() {
        rule.onNodeWithTag("download_stockfish").performScrollTo().performClick()
        assertTrue(viewModel.stockfishDownloadState is StockfishDownloadState.Downloading)
        waitFor { viewModel.stockfishDownloadState !is StockfishDownloadState.Downloading }
    }

    @Test
    fun downloadFromTheServerEndsReadyAndAMissingFileEndsFailedWithNothingKept() {
        val partial = Files.createTempDirectory("networks").toFile()
        // A folder holding only this one file makes the download ask for a file the server lacks,
        // which gives the 404 below.
        File(networks, "nn-37f18f62d772.nnue").copyTo(File(partial, "nn-37f18f62d772.nnue"))
        server.stop()
        server = serve(partial)
        download()
        val failure = viewModel.stockfishDownloadState as StockfishDownloadState.Failed
        assertEquals("Stockfish download failed with HTTP 404", failure.message)
        rule.onNodeWithTag("stockfish_error").performScrollTo().assertTextEquals(failure.message)
        // A failed download leaves no nn- files in filesDir.
        assertEquals(emptyList<String>(), rule.activity.filesDir.list()!!.filter { it.startsWith("nn-") })

        server.stop()
        server = serve(networks)
        download()
        // With the full folder the same button ends Ready, and the networks then count as
        // available.
        assertEquals(StockfishDownloadState.Ready, viewModel.stockfishDownloadState)
        rule.onNodeWithTag("stockfish_ready").performScrollTo().assertExists()
        assertTrue(StockfishEngine.networksAvailable(rule.activity))
    }

    @Test
    fun theEngineAnswersAMoveAtTheStrongestLevel() {
        download()
        // The tag is built from the enum name in lower case.
        tap("difficulty_${ChessDifficulty.STOCKFISH_MASTER.name.lowercase()}")
        move("e2e4")
        // The reply is recorded and saved on the main thread after the board shows it.
        waitFor { viewModel.recordedMoves.size == 2 }
        val reply = GameHistoryRepository(rule.activity).load().single().moves.let {
            assertEquals("e2e4", it.first())
            it.last()
        }
        val afterE4 = ChessGame(ChessDifficulty.STOCKFISH_MASTER)
        afterE4.playPlayerMove(afterE4.legalMoves(ChessColor.WHITE).single { it.uciNotation == "e2e4" })
        // Not the app's fallback for an engine that gives no move: black's first legal move.
        assertNotEquals(afterE4.legalMoves(ChessColor.BLACK).first().uciNotation, reply)
        // The saved reply is also the move the game recorded as the bot's last one.
        assertEquals(reply, viewModel.chess.lastBotMove!!.uciNotation)
    }

    @Test
    fun analysisOfAReplayedPositionFindsTheMate() {
        rule.runOnUiThread { assertNull(viewModel.importPgn("1. f3 e5 2. g4 Qh4# 0-1")) }
        val game = viewModel.gameHistory.single()
        tap("open_history")
        tap("history_record_${game.id}")
        // The analysis button appears only once Stockfish is ready, so the download runs before it
        // is needed.
        download()
        // Three plies reach the position before Qh4, with black to move and mate in one available.
        repeat(3) { tap("replay_next") }
        tap("analyze_position")
        waitFor { !viewModel.analysisState.loading }
        rule.onNodeWithText(strings.suggestedMove("d8h4")).performScrollTo().assertExists()
        // The expected suggestion is d8h4, the mating move, with the score shown as #-1.
        rule.onNodeWithTag("analysis_score").assertTextEquals("#-1")
    }
}
