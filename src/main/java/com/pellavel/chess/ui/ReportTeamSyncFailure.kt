/*
 * Records a sync failure on the view model unless the scope is no longer active, marking the
 * server disconnected.
 */
package com.pellavel.chess.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

internal fun CoroutineScope.reportTeamSyncFailure(
    viewModel: ChessViewModel,
    error: Exception
) {
    if (!isActive) return
    viewModel.teamServerConnected = false
    // A missing or blank error message falls back to a fixed text.
    viewModel.teamMessage = error.message?.ifBlank { null } ?: "团队实时同步失败"
}
