package com.pellavel.chess.ui.games

import androidx.compose.runtime.Composable
import com.pellavel.chess.ui.ChessViewModel

// SCAFFOLD: to be written
@Composable
internal fun SettingsScreen(viewModel: ChessViewModel, onBack: () -> Unit) {
}
