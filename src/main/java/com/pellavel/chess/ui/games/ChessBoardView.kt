/*
 * Renders a ChessGame's board for replays, with no interaction: eight weighted rows of eight
 * weighted boxes fill a square area. Each box is coloured by the parity of row plus column and
 * shows the pieceGlyph of whatever piece the board maps to that square.
 */
package com.pellavel.chess.ui.games

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.sp
import com.pellavel.chess.domain.ChessGame
import com.pellavel.chess.domain.ChessSquare

/**
 * A board that only shows game, with no taps; row 0 is rank 8 as on the game screen.
 */
@Composable
internal fun ChessBoardView(game: ChessGame) {
    // Read once per call and not observed, so a changed position shows only when the caller
    // recomposes or re-keys this view.
    val board = game.board
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .testTag("replay_board"),
    ) {
        for (row in 0..7) {
            Row(modifier = Modifier.weight(1f)) {
                for (column in 0..7) {
                    // Even sums take the first colour, e.g. a8 at (0, 0) and h1 at (7, 7); a1 at
                    // (7, 0) sums to 7 and takes the second.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxSize()
                            .background(if ((row + column) % 2 == 0) Color(0xFFF0D9B5) else Color(0xFFB58863)),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Squares with no key in the board map stay empty.
                        board[ChessSquare(row, column)]?.let { piece ->
                            Text(text = pieceGlyph(piece), fontSize = 26.sp, color = Color.Black)
                        }
                    }
                }
            }
        }
    }
}
