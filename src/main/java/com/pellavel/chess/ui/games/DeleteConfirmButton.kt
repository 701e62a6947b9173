/*
 * Confirm button for a pending deletion: on click it asks the view model to delete the given
 * record, then clears pendingDelete so anything observing that state sees no pending deletion.
 */
package com.pellavel.chess.ui.games

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.pellavel.chess.domain.ChessGameRecord
import com.pellavel.chess.ui.ChessViewModel
import com.pellavel.chess.ui.i18n.Strings

@Composable
internal fun DeleteConfirmButton(
    viewModel: ChessViewModel,
    record: ChessGameRecord,
    pendingDelete: MutableState<ChessGameRecord?>,
    strings: Strings,
) {
    // The record comes in as a parameter, so clearing pendingDelete afterwards does not change
    // which game is deleted.
    TextButton(
        onClick = {
            viewModel.deleteGame(record = record)
            pendingDelete.value = null
        },
    ) {
        ConfirmDeleteLabel(strings = strings)
    }
}
