/*
 * Draws one saved game as a clickable card. The left side shows the players, the result or an
 * in-progress note, the move count and the creation time, followed by favourite and delete
 * buttons. The favourite button calls the ChessViewModel from viewModel() directly, while opening
 * and deleting go to the caller's callbacks.
 */
package com.pellavel.chess.ui.games

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import com.pellavel.chess.domain.ChessGameRecord
import com.pellavel.chess.ui.ChessViewModel
import com.pellavel.chess.ui.i18n.LocalStrings
import com.pellavel.chess.ui.theme.ChessMutedInk

/**
 * Tapping the card opens the record; ☆/★ toggles the favourite flag at once, while delete only
 * reports the record through onDelete so the caller can confirm first.
 */
@Composable
internal fun HistoryRecordCard(
    record: ChessGameRecord,
    onClick: () -> Unit,
    onDelete: () -> Unit,
) {
    val strings = LocalStrings.current
    val viewModel: ChessViewModel = viewModel()
    // createdAt is taken as epoch milliseconds and formatted to the minute in the device locale
    // and time zone, anew on every composition.
    val date = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(record.createdAt))
    Card(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .testTag("history_record_${record.id}"),
    ) {
        Row(
            modifier = Modifier.padding(start = 16.dp, top = 8.dp, bottom = 8.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(text = "${record.whitePlayer} – ${record.blackPlayer}", fontWeight = FontWeight.Bold)
                // statusTitle is reused for the result, so a finished game reads like the game
                // screen's final status.
                Text(text = record.result?.let { strings.statusTitle(it) } ?: strings.inProgress)
                Text(
                    text = "${strings.steps(record.moveCount)} · $date",
                    color = ChessMutedInk,
                    fontSize = 13.sp,
                )
            }
            // Toggles through the view model with this record. The card keeps no favourite state
            // of its own, so the star follows whatever record it is given next.
            TextButton(
                onClick = { viewModel.toggleFavorite(record = record) },
                modifier = Modifier.testTag("history_favorite_${record.id}"),
            ) {
                Text(text = if (record.isFavorite) "★" else "☆", fontSize = 20.sp)
            }
            TextButton(
                onClick = onDelete,
                modifier = Modifier.testTag("history_delete_${record.id}"),
            ) {
                Text(text = strings.delete)
            }
        }
    }
}
