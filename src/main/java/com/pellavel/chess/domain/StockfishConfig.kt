/*
 * Groups engine settings for move time, skill, strength limiting, Elo, threads and hash size, with
 * one preset.
 */
package com.pellavel.chess.domain

data class StockfishConfig(
    val moveTimeMs: Int,
    val skillLevel: Int,
    val limitStrength: Boolean,
    val elo: Int,
    val threads: Int,
    val hashMb: Int,
) {
    companion object {
        val FULL_STRENGTH = StockfishConfig(1000, 20, false, 1320, 2, 64)
    }
}
