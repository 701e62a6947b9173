/*
 * Describes the engine download as states; only Downloading carries optional progress, and only
 * Failed carries a message.
 */
package com.pellavel.chess.ui

sealed interface StockfishDownloadState {
    data object Checking : StockfishDownloadState
    data object NotDownloaded : StockfishDownloadState
    data class Downloading(val progress: StockfishEngine.Companion.DownloadProgress?) : StockfishDownloadState
    data class Failed(val message: String) : StockfishDownloadState
    data object Ready : StockfishDownloadState
}
