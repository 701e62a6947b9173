/*
 * Team record holding its invite code, owner id, members and challenges.
 */
package com.pellavel.chess.domain

data class ChessTeam(
    val id: String,
    val name: String,
    val inviteCode: String,
    val ownerId: String,
    val members: List<TeamMember>,
    val challenges: List<TeamChallenge> = emptyList()
)
