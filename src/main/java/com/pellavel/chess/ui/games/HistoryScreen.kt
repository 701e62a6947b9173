package com.pellavel.chess.ui.games

import androidx.compose.runtime.Composable
import com.pellavel.chess.ui.ChessViewModel

// SCAFFOLD: to be written
@Composable
internal fun HistoryScreen(viewModel: ChessViewModel, onBack: () -> Unit, onOpenReplay: () -> Unit) {
}

// SCAFFOLD: to be written
@Composable
internal fun ReplayScreen(viewModel: ChessViewModel, onBack: () -> Unit) {
}
