package com.pellavel.chess.ui

/**
 * 引擎分析状态。
 */
data class ChessAnalysisState(
    val loading: Boolean = false,
    val analysis: StockfishAnalysis? = null,
    /**
     * 评估分数，按"白方视角"计（正为白优，负反之）。
     */
    val whitePerspectiveCp: Int = 0,
    val whitePerspectiveMateIn: Int? = null
)
