/*
 * Holds the history list screen and the replay screen. HistoryScreen filters viewModel.gameHistory
 * by favourites, pages it, and hands the page and its editable state to ChessHistoryColumnContent.
 * It asks for confirmation before a delete and navigates once the view model sets replayRecord.
 * ReplayScreen reads the record, the replayed game and the ply from the view model, and steps or
 * autoplays through view-model calls. It adds engine analysis, the exported PGN and, for finished
 * games, a summary.
 */
package com.pellavel.chess.ui.games

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pellavel.chess.domain.ChessColor
import com.pellavel.chess.domain.ChessGameRecord
import com.pellavel.chess.domain.ChessLessons
import com.pellavel.chess.domain.PgnCodec
import com.pellavel.chess.ui.ChessViewModel
import com.pellavel.chess.ui.StockfishDownloadState
import com.pellavel.chess.ui.i18n.LocalStrings
import com.pellavel.chess.ui.theme.ChessMutedInk

/**
 * Ten records per page; used both for the page count and for slicing the visible list.
 */
internal const val HISTORY_PAGE_SIZE = 10

/**
 * The saved games, HISTORY_PAGE_SIZE to a page, newest first. Tapping a record starts its replay
 * in the view model, and the replay screen opens once replayRecord is set.
 */
@Composable
internal fun HistoryScreen(viewModel: ChessViewModel, onBack: () -> Unit, onOpenReplay: () -> Unit) {
    val strings = LocalStrings.current
    // The filter, page, import text and dialog flag use rememberSaveable and survive activity
    // recreation; the pending delete and import error use remember and start empty again.
    val favoritesOnly = rememberSaveable { mutableStateOf(false) }
    val historyPage = rememberSaveable { mutableStateOf(0) }
    val pendingDelete = remember { mutableStateOf<ChessGameRecord?>(null) }
    val pgnText = rememberSaveable { mutableStateOf("") }
    val importError = remember { mutableStateOf<String?>(null) }
    val importDialogOpen = rememberSaveable { mutableStateOf(false) }
    val history = viewModel.gameHistory
    val visibleHistory = if (favoritesOnly.value) history.filter { it.isFavorite } else history
    // Ceiling division: 0 records give 0 pages, 10 give 1, and 11 give 2.
    val pageCount = (visibleHistory.size + HISTORY_PAGE_SIZE - 1) / HISTORY_PAGE_SIZE
    // Clamped because deletes or the favourites filter can shrink the list under a stored page,
    // e.g. page 1 of 11 records becomes page 0 after one delete. maxOf keeps the upper bound at 0
    // when there are no pages, where coerceIn(0, -1) would throw.
    val currentPage = historyPage.value.coerceIn(0, maxOf(pageCount - 1, 0))
    val replayRecord = viewModel.replayRecord
    // Restarts whenever replayRecord changes and opens the replay screen once it is non-null, so a
    // record tap only has to start the replay in the view model.
    LaunchedEffect(replayRecord) { if (replayRecord != null) onOpenReplay() }

    // Page 2 of 25 visible records gets records 20 to 24 through drop(20).take(10). favoriteCount
    // counts the whole history, not just the visible list.
    ScreenColumn {
        ChessHistoryColumnContent(
            strings = strings,
            onBack = onBack,
            visibleHistory = visibleHistory,
            pageCount = pageCount,
            currentPage = currentPage,
            pageRecords = visibleHistory.drop(currentPage * HISTORY_PAGE_SIZE).take(HISTORY_PAGE_SIZE),
            pgnText = pgnText,
            importError = importError,
            importDialogOpen = importDialogOpen,
            favoritesOnly = favoritesOnly,
            viewModel = viewModel,
            favoriteCount = history.count { it.isFavorite },
            pendingDelete = pendingDelete,
            historyPage = historyPage,
        )
    }

    // The dialog stays up while pendingDelete holds a record; dismiss and cancel clear it without
    // deleting.
    pendingDelete.value?.let { record ->
        AlertDialog(
            onDismissRequest = { pendingDelete.value = null },
            title = { Text(text = strings.deleteGameTitle) },
            text = { Text(text = strings.deleteGameBody) },
            confirmButton = {
                DeleteConfirmButton(viewModel = viewModel, record = record, pendingDelete = pendingDelete, strings = strings)
            },
            dismissButton = {
                TextButton(onClick = { pendingDelete.value = null }) {
                    Text(text = strings.cancel)
                }
            },
        )
    }
}

/**
 * A saved game or a lesson (its record id is the lesson's customBoardId) at replayPly: stepping,
 * autoplay, the engine's view of the shown position, the PGN with a copy button, and for a
 * finished game its summary.
 */
@Composable
internal fun ReplayScreen(viewModel: ChessViewModel, onBack: () -> Unit) {
    val strings = LocalStrings.current
    val record = viewModel.replayRecord
    val game = viewModel.replayGame
    val ply = viewModel.replayPly
    val context = LocalContext.current
    // Keyed on the record id, so the copied label resets when another record opens.
    var copied by remember(record?.id) { mutableStateOf(false) }

    ScreenColumn {
        // Until the view model has both the record and the replayed game, only a preparing bar
        // shows; return@ScreenColumn ends the column content there.
        if (record == null || game == null) {
            ChessTopBar(title = strings.preparingBoard, subtitle = strings.preparingBoardHint, onBack = onBack)
            return@ScreenColumn
        }
        // A record whose id matches a lesson's customBoardId is treated as that lesson. It takes
        // the lesson's title, subtitle and tip card and gets no favourite button.
        val lesson = ChessLessons.all.firstOrNull { it.customBoardId == record.id }
        ChessTopBar(
            title = lesson?.title ?: "${record.whitePlayer} – ${record.blackPlayer}",
            subtitle = lesson?.subtitle ?: (record.result?.let { strings.statusTitle(it) } ?: strings.inProgress),
            onBack = onBack,
            topBarActions = {
                if (lesson == null) {
                    TextButton(
                        onClick = { viewModel.toggleFavorite(record = record) },
                        modifier = Modifier.testTag("replay_favorite"),
                    ) {
                        Text(text = if (record.isFavorite) "★" else "☆", fontSize = 20.sp)
                    }
                }
            },
        )
        lesson?.let {
            ChessTipCard(title = strings.keyIdeaLine(it.concept), body = it.coach)
        }
        // Stepping forward plays onto the same game object, so replayRevision keys the board.
        key(viewModel.replayRevision) { ChessBoardView(game = game) }
        // Shows the ply against the record's length and the status of the position at that ply,
        // not the final result.
        Text(
            text = "${strings.steps(ply)} / ${record.moveCount} · ${strings.statusTitle(game.status)}",
            modifier = Modifier.testTag("replay_ply"),
        )
        // Previous is disabled at ply 0 and next at the record's move count, so stepReplay is
        // asked for one ply at a time within that range.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(
                onClick = { viewModel.stepReplay(-1) },
                enabled = ply > 0,
                modifier = Modifier.testTag("replay_previous"),
            ) {
                Text(text = strings.previousMove)
            }
            Button(
                onClick = { viewModel.toggleReplayPlayback() },
                modifier = Modifier.testTag("replay_autoplay"),
            ) {
                Text(text = if (viewModel.replayPlaying) strings.stopAutoplay else strings.autoplay)
            }
            OutlinedButton(
                onClick = { viewModel.stepReplay(1) },
                enabled = ply < record.moveCount,
                modifier = Modifier.testTag("replay_next"),
            ) {
                Text(text = strings.nextMove)
            }
        }

        Text(text = strings.engineAnalysis, fontWeight = FontWeight.Bold)
        // Analysis needs the engine; until it is Ready, the download card stands in.
        if (viewModel.stockfishDownloadState == StockfishDownloadState.Ready) {
            val analysis = viewModel.analysisState
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    val result = analysis.analysis
                    // Loading wins over a stored result. With neither, the button sends the
                    // position's FEN, whether White is to move, and a key of record id and ply,
                    // e.g. "42:7" for record 42 at ply 7.
                    when {
                        analysis.loading -> Text(text = strings.engineThinkingPosition, color = ChessMutedInk)
                        result != null -> {
                            result.bestMove?.let { Text(text = strings.suggestedMove(it), fontWeight = FontWeight.Bold) }
                            // A mate score shows as "#n"; otherwise centipawns become pawns with a
                            // sign and two decimals, e.g. 35 gives "+0.35" and -120 gives "-1.20".
                            Text(
                                text = analysis.whitePerspectiveMateIn?.let { "#$it" }
                                    ?: "%+.2f".format(analysis.whitePerspectiveCp / 100.0),
                                modifier = Modifier.testTag("analysis_score"),
                            )
                        }
                        else -> Button(
                            onClick = {
                                viewModel.analyzePosition(game.fen(), game.turn == ChessColor.WHITE, "${record.id}:$ply")
                            },
                            modifier = Modifier.testTag("analyze_position"),
                        ) {
                            Text(text = strings.analyzePosition)
                        }
                    }
                }
            }
        } else {
            StockfishDownloadCard(viewModel = viewModel)
        }

        // Exported once per record value and reused for both the shown text and the copy button.
        val pgn = remember(record) { PgnCodec.export(record) }
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(text = strings.pgnLabel, fontWeight = FontWeight.Bold)
                // An empty move list shows the no-moves text instead of the PGN, though the copy
                // button still copies the export.
                Text(
                    text = if (record.moves.isEmpty()) strings.noMoves else pgn,
                    fontSize = 13.sp,
                    modifier = Modifier.testTag("replay_pgn"),
                )
                // The clip uses the PGN label as its description; copied then stays true for this
                // record.
                TextButton(
                    onClick = {
                        context.getSystemService(ClipboardManager::class.java)
                            ?.setPrimaryClip(ClipData.newPlainText(strings.pgnLabel, pgn))
                        copied = true
                    },
                    modifier = Modifier.testTag("copy_pgn"),
                ) {
                    Text(text = if (copied) strings.copied else strings.copyPgn)
                }
            }
        }

        // Only finished games get a summary; the insights are computed once per record rather than
        // on every recomposition.
        if (record.result != null) {
            val insights = remember(record) { viewModel.insights(record) }
            Card(modifier = Modifier.fillMaxWidth().testTag("game_summary")) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(text = strings.gameSummary, fontWeight = FontWeight.Bold)
                    Text(text = insights.winnerTechnique)
                    Text(text = insights.loserWeakness, color = ChessMutedInk)
                    Text(text = insights.brightSpot)
                }
            }
        }
    }
}
