/*
 * Holds one challenge as parsed from the team server's JSON.
 */
package com.pellavel.chess.ui

data class TeamServerChallenge(
    val id: String,
    val teamId: String,
    val challengerId: String,
    val challengedId: String,
    val status: String,
    val gameId: String?,
    val createdAt: Long
)
