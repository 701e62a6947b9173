/*
 * Holds one game snapshot, with its moves listed in ascending ply order as parseGame produces
 * them.
 */
package com.pellavel.chess.ui

data class TeamServerGame(
    val id: String,
    val teamId: String,
    val whiteId: String,
    val blackId: String,
    val whiteName: String,
    val blackName: String,
    val status: String,
    val result: String,
    val fen: String,
    val turn: String,
    val ply: Int,
    val lastMove: String?,
    val moves: List<TeamServerMove>
)
