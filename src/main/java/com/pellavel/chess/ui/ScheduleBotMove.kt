package com.pellavel.chess.ui

import com.pellavel.chess.domain.ChessColor
import com.pellavel.chess.domain.ChessGame

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive

internal suspend fun ChessViewModel.scheduleBotMove(game: ChessGame) {
    val bestMoveResult =
        runCatching {
            stockfish().bestMove(game.fen(), game.difficulty.stockfishConfig)
        }
    // The engine result is dropped if the coroutine was cancelled while waiting.
    if (!currentCoroutineContext().isActive) return
    val bestMove = bestMoveResult.getOrNull().orEmpty()
    // Falls back to the first legal move when the engine gave no usable answer.
    if (!game.playBotMoveUci(bestMove)) {
        // The fallback comes from black's legal moves; with none, no move is made.
        val fallbackMove = game.legalMoves(ChessColor.BLACK).firstOrNull() ?: return
        game.playBotMove(fallbackMove)
    }
}
