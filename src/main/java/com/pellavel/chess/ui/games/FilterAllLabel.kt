/*
 * Labels the all-games filter with the size of the whole saved history, whatever filter is active.
 */
package com.pellavel.chess.ui.games

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.pellavel.chess.ui.ChessViewModel
import com.pellavel.chess.ui.i18n.Strings

@Composable
internal fun FilterAllLabel(strings: Strings, viewModel: ChessViewModel) {
    Text(text = strings.allCount(viewModel.gameHistory.size))
}
