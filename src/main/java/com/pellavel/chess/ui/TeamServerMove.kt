/*
 * Records one move as its ply number, uci text and acting user id.
 */
package com.pellavel.chess.ui

data class TeamServerMove(
    val ply: Int,
    val uci: String,
    val userId: String,
)
