/*
 * Runs a bot move after a 350 ms pause, only while the same session and game object are still
 * current and the game is in the bot-thinking state.
 */
package com.pellavel.chess.ui

import com.pellavel.chess.domain.ChessGame
import com.pellavel.chess.domain.ChessStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.runScheduledBot(
    viewModel: ChessViewModel,
    session: Long,
    game: ChessGame
) {
    delay(350L)
    if (isActive && session == viewModel.gameSession && game === viewModel.chess && game.status == ChessStatus.BOT_THINKING) {
        // The bot move is computed on the Default dispatcher.
        withContext(Dispatchers.Default) {
            viewModel.scheduleBotMove(game)
        }
        // Ignore the result if another game was started while the bot was thinking.
        if (session == viewModel.gameSession && game === viewModel.chess) {
            // When the bot made a move, its UCI text is recorded, the game is saved, and revision
            // is increased to signal the change.
            game.lastBotMove?.let { move ->
                viewModel.recordedMoves.add(move.uciNotation)
            }
            viewModel.saveCurrentGame()
            viewModel.revision += 1
        }
    }
}
