package com.pellavel.chess.ui

// Yields null when the engine cannot be started or the analysis fails.
internal suspend fun ChessViewModel.analyzeFen(fen: String): StockfishAnalysis? =
    runCatching { stockfish().analyze(fen) }.getOrNull()
