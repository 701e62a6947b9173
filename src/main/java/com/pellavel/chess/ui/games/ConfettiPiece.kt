/*
 * File-private bundle of float parameters, an integer shape code and a color that describe one
 * confetti particle.
 */
package com.pellavel.chess.ui.games

import androidx.compose.ui.graphics.Color

private data class ConfettiPiece(
    val startX: Float,
    val delay: Float,
    val drift: Float,
    val phase: Float,
    val size: Float,
    val rotation: Float,
    val shape: Int,
    val color: Color,
)
