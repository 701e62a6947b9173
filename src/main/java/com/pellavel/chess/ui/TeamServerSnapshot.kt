/*
 * Captures a team's id, name, invite code, owner, members, challenges and games in one value.
 */
package com.pellavel.chess.ui

data class TeamServerSnapshot(
    val id: String,
    val name: String,
    val inviteCode: String,
    val ownerId: String,
    val members: List<TeamServerMember>,
    val challenges: List<TeamServerChallenge>,
    val games: List<TeamServerGame>,
)
