/*
 * Builds the play screen from ChessViewModel state: a top bar with history and menu actions, an
 * optional pairing card, and mode chips. In vs-computer mode it adds difficulty chips and the
 * engine download card, then shows status and turn lines, the tappable board, capture scores, undo
 * and restart, and a tips card. A board tap narrows chess.legalMoves of the selected square to the
 * tapped square, then sends the single resulting move to viewModel.play or opens a promotion
 * picker when several moves land there. Only the selection, the pending promotion choices and the
 * menu flag are local; every game action is a view-model call. PairingCard and
 * StockfishDownloadCard are sub-cards, the latter reused by the replay screen, and pieceGlyph
 * supplies the symbols for this board and the read-only one.
 */
package com.pellavel.chess.ui.games

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pellavel.chess.R
import com.pellavel.chess.domain.ChessColor
import com.pellavel.chess.domain.ChessDifficulty
import com.pellavel.chess.domain.ChessGameMode
import com.pellavel.chess.domain.ChessMove
import com.pellavel.chess.domain.ChessPiece
import com.pellavel.chess.domain.ChessPieceType
import com.pellavel.chess.domain.ChessSquare
import com.pellavel.chess.ui.ChessViewModel
import com.pellavel.chess.ui.DirectPairingState
import com.pellavel.chess.ui.StockfishDownloadState
import com.pellavel.chess.ui.i18n.LocalStrings
import com.pellavel.chess.ui.theme.ChessBlue
import com.pellavel.chess.ui.theme.ChessMint
import com.pellavel.chess.ui.theme.ChessMutedInk

/**
 * The game screen. chess is not observable state, so revision is read first: every board change
 * bumps it and recomposes this screen, which also clears the selection.
 */
@Composable
internal fun ChessGameScreen(
    viewModel: ChessViewModel,
    onOpenHistory: () -> Unit,
    onScan: () -> Unit,
    menuItems: @Composable ColumnScope.() -> Unit,
) {
    val strings = LocalStrings.current
    val revision = viewModel.revision
    val chess = viewModel.chess
    val gameMode = viewModel.gameMode
    var selected by remember(revision) { mutableStateOf<ChessSquare?>(null) }
    // Set when a pawn's target has one move per promotion piece; the player picks one of them.
    var promotionChoices by remember(revision) { mutableStateOf<List<ChessMove>>(emptyList()) }
    // Not keyed on revision, so an open menu stays open when the board changes.
    var menuOpen by remember { mutableStateOf(false) }
    val board = chess.board
    // The moves chess.legalMoves returns for the selected square; empty while nothing is selected,
    // so no square is highlighted or playable then.
    val targets = selected?.let { chess.legalMoves(it) }.orEmpty()

    ScreenColumn {
        // Two-player games get the face-to-face subtitle; any other mode gets the engine one.
        ChessTopBar(
            title = strings.appName,
            subtitle = if (gameMode.isTwoPlayer) strings.subtitleFaceToFace else strings.subtitleEngine,
            topBarActions = {
                // The placeholder icons carry their word beside them.
                TextButton(
                    onClick = onOpenHistory,
                    modifier = Modifier.testTag("open_history"),
                ) {
                    Icon(painter = painterResource(R.drawable.ic_history), contentDescription = null)
                    Text(text = strings.history)
                }
                Box {
                    TextButton(
                        onClick = { menuOpen = true },
                        modifier = Modifier.testTag("open_menu"),
                    ) {
                        Icon(painter = painterResource(R.drawable.ic_more_vert), contentDescription = null)
                        Text(text = strings.more)
                    }
                    // Lives in the same Box as the More button so it drops from it; only a dismiss
                    // request sets menuOpen back to false.
                    DropdownMenu(
                        expanded = menuOpen,
                        onDismissRequest = { menuOpen = false },
                        content = menuItems,
                    )
                }
            },
        )

        // WaitingPeer brings the card up even when the view model's overlay flag is off.
        if (viewModel.showsDirectPairingOverlay || viewModel.directPairingState == DirectPairingState.WaitingPeer) {
            PairingCard(viewModel = viewModel, onScan = onScan)
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Only these two modes get chips; TEAM_BATTLE is entered some other way but still gets
            // its subtitle below.
            listOf(ChessGameMode.VS_COMPUTER, ChessGameMode.LOCAL_TWO_PLAYER).forEach { mode ->
                FilterChip(
                    selected = gameMode == mode,
                    onClick = { viewModel.selectGameMode(mode) },
                    label = { Text(text = strings.gameModeTitle(mode)) },
                    modifier = Modifier.testTag("mode_${mode.name.lowercase()}"),
                )
            }
        }
        // There is no else branch, so every ChessGameMode value needs a case here.
        Text(
            text = when (gameMode) {
                ChessGameMode.VS_COMPUTER -> strings.modeVsComputerSub
                ChessGameMode.LOCAL_TWO_PLAYER -> strings.modeLocalTwoSub
                ChessGameMode.TEAM_BATTLE -> strings.modeTeamSub
            },
            color = ChessMutedInk,
            fontSize = 13.sp,
        )
        // Difficulty chips and the engine download card are shown only against the computer;
        // two-player modes hide them.
        if (gameMode == ChessGameMode.VS_COMPUTER) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // One chip per ChessDifficulty entry, in declaration order.
                ChessDifficulty.entries.forEach { value ->
                    FilterChip(
                        selected = viewModel.difficulty == value,
                        onClick = { viewModel.selectDifficulty(value) },
                        label = { Text(text = strings.difficultyTitle(value)) },
                        modifier = Modifier.testTag("difficulty_${value.name.lowercase()}"),
                    )
                }
            }
            StockfishDownloadCard(viewModel = viewModel)
        }

        Text(
            text = strings.statusTitle(chess.status),
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier.testTag("status_title"),
        )
        // When the side to move is in check, the check text replaces the status detail; otherwise
        // statusDetail is shown.
        Text(
            text = strings.checkDetail(chess.status).takeIf { chess.isInCheck(chess.turn) } ?: strings.statusDetail(chess.status),
            color = ChessMutedInk,
            modifier = Modifier.testTag("status_detail"),
        )
        // Integer division turns the move count into a full-move number, e.g. a count of 0 or 1
        // shows 1, and a count of 3 shows 2.
        Text(
            text = "${strings.turn} ${chess.moveCount / 2 + 1} · ${strings.colorTitle(chess.turn)}",
            modifier = Modifier.testTag("turn"),
        )
        // The team and opponent labels appear only when the view model has those names.
        viewModel.activeTeamName?.let { name ->
            Text(text = "${strings.teamLabel} · $name", modifier = Modifier.testTag("team_label"))
        }
        viewModel.activeOpponentName?.let { name ->
            Text(text = "${strings.opponentLabel} · $name", modifier = Modifier.testTag("opponent_label"))
        }

        // Row 0 is rank 8, so White sits at the bottom.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f),
        ) {
            for (row in 0..7) {
                Row(modifier = Modifier.weight(1f)) {
                    for (column in 0..7) {
                        val square = ChessSquare(row, column)
                        // Moves from the selected square that end here; more than one means the
                        // same pawn step with different promotion pieces.
                        val squareMoves = targets.filter { it.to == square }
                        // The selected square's tint wins over the target tint, and both win over
                        // the board pattern.
                        val color = when {
                            square == selected -> ChessBlue.copy(alpha = 0.45f)
                            squareMoves.isNotEmpty() -> ChessMint.copy(alpha = 0.55f)
                            (row + column) % 2 == 0 -> Color(0xFFF0D9B5)
                            else -> Color(0xFFB58863)
                        }
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxSize()
                                .background(color)
                                .testTag("square_${square.notation}")
                                .clickable {
                                    // Order matters. A target square with several moves opens the
                                    // promotion picker, and one with a single move plays it.
                                    // Tapping the selected square again deselects it. Any other
                                    // tap selects the square only if a piece stands there, so
                                    // tapping an empty non-target square clears the selection.
                                    when {
                                        squareMoves.size > 1 -> promotionChoices = squareMoves
                                        squareMoves.size == 1 -> {
                                            // Cleared at once instead of waiting for a revision
                                            // bump to drop it.
                                            selected = null
                                            viewModel.play(squareMoves.first())
                                        }
                                        square == selected -> selected = null
                                        else -> selected = square.takeIf { board[it] != null }
                                    }
                                },
                            contentAlignment = Alignment.Center,
                        ) {
                            board[square]?.let { piece ->
                                Text(text = pieceGlyph(piece), fontSize = 26.sp, color = Color.Black)
                            }
                        }
                    }
                }
            }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // In two-player games playerCaptureScore is White's and botCaptureScore is Black's;
            // against the computer they are the player's and the engine's. The test tags say white
            // and black either way.
            Text(
                text = "${if (gameMode.isTwoPlayer) strings.whiteCaptures else strings.yourCaptures} ${chess.playerCaptureScore}",
                modifier = Modifier.testTag("white_captures"),
            )
            Text(
                text = "${if (gameMode.isTwoPlayer) strings.blackCaptures else strings.engineCaptures} ${chess.botCaptureScore}",
                modifier = Modifier.testTag("black_captures"),
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Disabled whenever the game reports nothing to take back.
            OutlinedButton(
                onClick = { viewModel.undo() },
                enabled = chess.canUndo,
                modifier = Modifier.testTag("undo"),
            ) {
                Text(text = strings.undo)
            }
            Button(
                onClick = { viewModel.reset() },
                modifier = Modifier.testTag("restart"),
            ) {
                Text(text = strings.restart)
            }
        }
        // Shows the view model's current team message, if any, under the buttons.
        viewModel.teamMessage?.let { message ->
            Text(text = message, color = ChessBlue, modifier = Modifier.testTag("team_message"))
        }
        // A server engine game takes the server tip before the two-player check is even made.
        ChessTipCard(
            title = strings.moveTipsTitle,
            body = when {
                viewModel.isServerStockfishGame -> strings.moveTipsServerBot
                gameMode.isTwoPlayer -> strings.moveTipsTwoPlayer
                else -> strings.moveTipsVsComputer
            },
        )
    }

    // Drawn outside the column so it overlays the screen. Dismissing or cancelling empties the
    // choices without playing, and the selection stays, so the targets remain lit.
    if (promotionChoices.isNotEmpty()) {
        AlertDialog(
            onDismissRequest = { promotionChoices = emptyList() },
            text = {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Moves without a promotion piece are skipped; return@forEach only ends this
                    // iteration.
                    promotionChoices.forEach { move ->
                        val type = move.promotion ?: return@forEach
                        TextButton(
                            onClick = {
                                promotionChoices = emptyList()
                                selected = null
                                viewModel.play(move)
                            },
                            modifier = Modifier.testTag("promotion_${type.name.lowercase()}"),
                        ) {
                            // The side to move is the promoting side, so its colour picks the
                            // glyph.
                            Text(text = pieceGlyph(ChessPiece(type, chess.turn)), fontSize = 32.sp)
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { promotionChoices = emptyList() }) {
                    Text(text = strings.cancel)
                }
            },
        )
    }
}

/**
 * While direct pairing runs: connecting, connected (entering the board), or waiting for the peer's
 * game_ready; a new scan can restart it.
 */
@Composable
private fun PairingCard(viewModel: ChessViewModel, onScan: () -> Unit) {
    val strings = LocalStrings.current
    // Connecting and WaitingPeer have their own texts. Any other state shows the connected texts,
    // since the overlay flag alone can bring this card up.
    val (title, body) = when (viewModel.directPairingState) {
        DirectPairingState.Connecting -> strings.pairingConnectingTitle to strings.pairingConnectingBody
        DirectPairingState.WaitingPeer -> strings.waitingPeerTitle to strings.waitingPeerBody
        else -> strings.pairingConnectedTitle to strings.pairingConnectedBody
    }
    Card(modifier = Modifier.fillMaxWidth().testTag("pairing_card")) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(text = title, fontWeight = FontWeight.Bold, modifier = Modifier.testTag("pairing_title"))
            Text(text = body, color = ChessMutedInk, fontSize = 13.sp)
            // Offered in every state, so a new scan can replace a pairing that is still in
            // progress.
            OutlinedButton(onClick = onScan, modifier = Modifier.testTag("retry_scan")) {
                Text(text = strings.retryScan)
            }
        }
    }
}

/**
 * downloadAi starts StockfishEngine's download; its progress, its failure text, and Ready are
 * shown in turn.
 */
@Composable
internal fun StockfishDownloadCard(viewModel: ChessViewModel) {
    val strings = LocalStrings.current
    Card(modifier = Modifier.fillMaxWidth().testTag("stockfish_card")) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Checking shows only an indeterminate bar, with no download button.
            when (val state = viewModel.stockfishDownloadState) {
                StockfishDownloadState.Checking -> LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                StockfishDownloadState.Ready -> Text(
                    text = "${strings.diffMaster} ✓",
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.testTag("stockfish_ready"),
                )
                is StockfishDownloadState.Downloading -> {
                    Text(text = strings.downloadAi, fontWeight = FontWeight.Bold)
                    val progress = state.progress
                    // Null progress means there are no figures yet, so the bar runs without a
                    // fraction.
                    if (progress == null) {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth().testTag("stockfish_progress"))
                    } else {
                        LinearProgressIndicator(
                            progress = { progress.overallFraction },
                            modifier = Modifier.fillMaxWidth().testTag("stockfish_progress"),
                        )
                        // For example, fileIndex 2, fileCount 3 and overallFraction 0.457 read "2
                        // / 3 · 45%", since toInt truncates.
                        Text(
                            text = "${progress.fileIndex} / ${progress.fileCount} · ${(progress.overallFraction * 100).toInt()}%",
                            color = ChessMutedInk,
                            fontSize = 13.sp,
                        )
                    }
                }
                // A failure offers the same button as a first download, so a retry calls
                // downloadStockfish again, with the failure text shown above it.
                StockfishDownloadState.NotDownloaded, is StockfishDownloadState.Failed -> {
                    if (state is StockfishDownloadState.Failed) {
                        Text(
                            text = state.message,
                            color = Color(0xFFE53935),
                            modifier = Modifier.testTag("stockfish_error"),
                        )
                    }
                    Button(
                        onClick = { viewModel.downloadStockfish() },
                        modifier = Modifier.testTag("download_stockfish"),
                    ) {
                        Text(text = strings.downloadAi)
                    }
                }
            }
        }
    }
}

/**
 * White pieces map to the outline symbols and Black pieces to the filled ones. The when has no
 * else, so any new piece type needs a case here.
 */
internal fun pieceGlyph(piece: ChessPiece): String {
    val white = piece.color == ChessColor.WHITE
    return when (piece.type) {
        ChessPieceType.KING -> if (white) "♔" else "♚"
        ChessPieceType.QUEEN -> if (white) "♕" else "♛"
        ChessPieceType.ROOK -> if (white) "♖" else "♜"
        ChessPieceType.BISHOP -> if (white) "♗" else "♝"
        ChessPieceType.KNIGHT -> if (white) "♘" else "♞"
        ChessPieceType.PAWN -> if (white) "♙" else "♟"
    }
}
