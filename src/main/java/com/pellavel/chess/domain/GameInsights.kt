/*
 * Holds three free-text strings about a finished game: the winner's technique, the loser's
 * weakness and a bright spot.
 */
package com.pellavel.chess.domain

data class GameInsights(
    val winnerTechnique: String,
    val loserWeakness: String,
    val brightSpot: String,
)
