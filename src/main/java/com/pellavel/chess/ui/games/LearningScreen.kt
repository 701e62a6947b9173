package com.pellavel.chess.ui.games

import androidx.compose.runtime.Composable
import com.pellavel.chess.ui.ChessViewModel

// SCAFFOLD: to be written
@Composable
internal fun LearningScreen(viewModel: ChessViewModel, onBack: () -> Unit, onOpenLesson: () -> Unit) {
}
