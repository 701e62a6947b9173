/*
 * Covers the history list, PGN import, replay, lessons and settings screens: games are imported
 * through the view model, and the screens are then tapped through MainActivity. savedGames builds
 * a new GameHistoryRepository on each read, so its checks see what reached storage rather than the
 * view model's list. import calls importPgn on the UI thread and returns the first entry of
 * gameHistory, which the paging test shows is the newest game.
 */
package com.pellavel.chess

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.pellavel.chess.domain.ChessGameRecord
import com.pellavel.chess.domain.ChessLessons
import com.pellavel.chess.domain.ChessStatus
import com.pellavel.chess.domain.PgnCodec
import com.pellavel.chess.ui.GameHistoryRepository
import com.pellavel.chess.ui.StockfishDownloadState
import com.pellavel.chess.ui.TeamRepository
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HistoryScreensTest : MainActivityTest() {
    private val savedGames get() = GameHistoryRepository(rule.activity).load()
    /**
     * Fool's mate in four plies with black giving mate; later tests rely on its 4 plies and its
     * BLACK_WON result.
     */
    private val foolsMate = "[White \"Ann\"]\n[Black \"Bob\"]\n\n1. f3 e5 2. g4 Qh4# 0-1"

    private fun import(pgn: String = foolsMate): ChessGameRecord {
        // A null result means the import reported no error.
        rule.runOnUiThread { assertNull(viewModel.importPgn(pgn)) }
        return viewModel.gameHistory.first()
    }

    private fun openMenu(item: String) {
        tap("open_menu")
        rule.onNodeWithTag("menu_$item").performClick()
        rule.waitForIdle()
    }

    @Test
    fun historyPagesFiltersAndKeepsAFavouriteAfterAReload() {
        // Eleven games overflow the first page: the newest is shown there, the oldest is not, and
        // the second page is the last one.
        val games = List(11) { import() }
        tap("open_history")
        rule.onNodeWithText(strings.allCount(11)).assertExists()
        rule.onNodeWithTag("history_record_${games.last().id}").assertExists()
        rule.onNodeWithTag("history_record_${games.first().id}").assertDoesNotExist()
        rule.onNodeWithTag("history_previous_page").assertIsNotEnabled()
        tap("history_next_page")
        rule.onNodeWithTag("history_next_page").assertIsNotEnabled()

        // The oldest game is on the second page just reached; its favourite flag is read back from
        // storage.
        tap("history_favorite_${games.first().id}")
        assertTrue(savedGames.single { it.id == games.first().id }.isFavorite)
        tap("history_filter_favorites")
        rule.onNodeWithText(strings.favoriteCount(1)).assertExists()
        rule.onNodeWithTag("history_record_${games.first().id}").assertExists()
        rule.onNodeWithTag("history_record_${games.last().id}").assertDoesNotExist()
        // With one favourite the filtered list fits on one page, so the paging control is not
        // shown at all.
        rule.onNodeWithTag("history_next_page").assertDoesNotExist()

        tap("history_favorite_${games.first().id}")
        // Unfavouriting inside the favourites filter empties the list at once, which then shows
        // this literal text.
        rule.onNodeWithText("还没有收藏的棋谱").assertExists()
        assertEquals(0, savedGames.count { it.isFavorite })
        tap("history_filter_all")
        rule.onNodeWithTag("history_record_${games.first().id}").assertExists()
    }

    @Test
    fun deleteAsksFirstAndTheGameStaysGoneAfterAReload() {
        val kept = import()
        val deleted = import()
        tap("open_history")
        tap("history_delete_${deleted.id}")
        rule.onNodeWithText(strings.deleteGameBody).assertExists()
        rule.onNodeWithText(strings.cancel).performClick()
        rule.waitForIdle()
        assertEquals(2, savedGames.size)

        tap("history_delete_${deleted.id}")
        // The matcher limits the click to a node carrying the confirm text inside a dialog.
        rule.onNode(hasText(strings.confirmDelete) and hasAnyAncestor(isDialog())).performClick()
        rule.waitForIdle()
        rule.onNodeWithTag("history_record_${deleted.id}").assertDoesNotExist()
        // Only the kept game remains in storage, so the delete reached the repository and not just
        // the screen.
        assertEquals(listOf(kept.id), savedGames.map { it.id })
    }

    @Test
    fun emptyPgnImportShowsItsErrorAndAPastedGameIsAdded() {
        tap("open_history")
        tap("history_import_pgn")
        rule.onNodeWithTag("pgn_add").performClick()
        rule.waitForIdle()
        // Adding with an empty field shows this literal error and imports nothing.
        rule.onNodeWithTag("pgn_error").assertTextEquals("请粘贴 PGN 棋谱")
        assertTrue(viewModel.gameHistory.isEmpty())

        rule.activity.getSystemService(ClipboardManager::class.java)!!
            .setPrimaryClip(ClipData.newPlainText("pgn", foolsMate))
        rule.onNodeWithTag("pgn_paste").performClick()
        rule.onNodeWithTag("pgn_add").performClick()
        rule.waitForIdle()
        // The PGN field disappearing means the input closed after a successful add.
        rule.onNodeWithTag("pgn_text").assertDoesNotExist()
        val game = savedGames.single()
        // SAN moves are stored as UCI: f3 becomes f2f3 and Qh4 becomes d8h4, which starts from the
        // queen's square.
        assertEquals(listOf("f2f3", "e7e5", "g2g4", "d8h4"), game.moves)
        rule.onNodeWithTag("history_record_${game.id}").assertExists()
    }

    @Test
    fun replayStepsWithinItsBoundsAutoplaysCopiesAndGoesBack() {
        val game = import()
        tap("open_history")
        tap("history_record_${game.id}")
        rule.onNodeWithTag("replay_board").assertExists()
        rule.onNodeWithTag("replay_previous").assertIsNotEnabled()
        // Four taps reach the last of the 4 plies, where next becomes disabled.
        repeat(4) { tap("replay_next") }
        rule.onNodeWithTag("replay_next").assertIsNotEnabled()
        assertEquals(ChessStatus.BLACK_WON, viewModel.replayGame!!.status)
        // performScrollTo fails when no node has this literal text, so this checks that the text
        // is on screen at the final ply.
        rule.onNodeWithText("用将军制造了强制应对。").performScrollTo()
        // stepReplay clamps to the game's range: +10 from ply 4 stays at 4, and -10 returns to 0,
        // the starting position.
        rule.runOnUiThread { viewModel.stepReplay(10) }
        assertEquals(4, viewModel.replayPly)
        rule.runOnUiThread { viewModel.stepReplay(-10) }
        assertEquals(0, viewModel.replayPly)
        assertEquals("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1", viewModel.replayGame!!.fen())

        tap("replay_autoplay")
        rule.onNodeWithTag("replay_autoplay").assertTextEquals(strings.stopAutoplay)
        // 1600 ms of main-looper time advances autoplay by exactly one ply.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600))
        assertEquals(1, viewModel.replayPly)
        tap("replay_autoplay")
        assertFalse(viewModel.replayPlaying)

        tap("copy_pgn")
        val clip = rule.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        // The clipboard holds the same PGN that PgnCodec.export produces for the imported record.
        assertEquals(PgnCodec.export(game), clip.getItemAt(0).text)
        rule.onNodeWithTag("copy_pgn").assertTextEquals(strings.copied)

        tap("replay_favorite")
        assertTrue(viewModel.replayRecord!!.isFavorite)
        // The analysis button is absent while Stockfish is not ready.
        rule.onNodeWithTag("analyze_position").assertDoesNotExist()
        tap("download_stockfish")
        rule.waitUntil(20_000) { viewModel.stockfishDownloadState is StockfishDownloadState.Failed }
        rule.onNodeWithTag("stockfish_error").performScrollTo().assertExists()

        tap("top_bar_back")
        // Back clears replayRecord and returns to the history list with its import button.
        assertNull(viewModel.replayRecord)
        rule.onNodeWithTag("history_import_pgn").assertExists()
    }

    @Test
    fun lessonReplaysWithItsKeyIdeaAndBackReturnsToTheLessons() {
        // single() throws unless ChessLessons.all holds exactly one lesson with this id.
        val lesson = ChessLessons.all.single { it.id == "scholars-mate" }
        openMenu("learning")
        tap("lesson_${lesson.id}")
        rule.onNodeWithText(strings.keyIdeaLine(lesson.concept)).assertExists()
        // Lessons have no favourite button, unlike saved games.
        rule.onNodeWithTag("replay_favorite").assertDoesNotExist()
        rule.runOnUiThread { viewModel.stepReplay(lesson.moves.size) }
        // Stepping by the lesson's full length reaches its end, which is reported as PLAYER_WON.
        assertEquals(ChessStatus.PLAYER_WON, viewModel.replayGame!!.status)

        // The system back press, run on the UI thread, closes the replay and returns to the lesson
        // list.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
        assertNull(viewModel.replayRecord)
        rule.onNodeWithTag("lesson_sicilian").assertExists()
        // Replaying a lesson adds nothing to the game history.
        assertTrue(viewModel.gameHistory.isEmpty())
    }

    @Test
    fun settingsRefusesEmptyAndTooLongNamesAndSavesAValidOne() {
        openMenu("settings")
        val before = viewModel.displayName
        val field = rule.onNodeWithTag("player_name")
        field.performTextClearance()
        tap("save_name")
        // An empty name is refused, with an error marker set on the field.
        field.assert(SemanticsMatcher.keyIsDefined(SemanticsProperties.Error))
        field.performTextInput("x".repeat(21))
        tap("save_name")
        // A 21-character name is refused as well, so the display name stays unchanged.
        assertEquals(before, viewModel.displayName)

        field.performTextClearance()
        field.performTextInput("Magnus")
        tap("save_name")
        // Saving a valid name clears the error marker.
        field.assert(SemanticsMatcher.keyNotDefined(SemanticsProperties.Error))
        rule.onNodeWithTag("current_name").assertTextEquals(strings.currentName("Magnus"))
        // The name is written through TeamRepository and also updates the current team's member
        // entry.
        assertEquals("Magnus", TeamRepository(rule.activity).getDisplayName())
        assertTrue(viewModel.team!!.members.any { it.displayName == "Magnus" })
    }
}
