/*
 * Reports whether the engine's networks are available in this application's context.
 */
package com.pellavel.chess.ui

internal suspend fun ChessViewModel.networksAvailable(): Boolean =
    StockfishEngine.networksAvailable(getApplication())
