/*
 * Describes one challenge between a challenger and a challenged player in a team; it defaults to
 * PENDING, with recordId and serverGameId null unless given.
 */
package com.pellavel.chess.domain

data class TeamChallenge(
    val id: String,
    val teamId: String,
    val challengerId: String,
    val challengerName: String,
    val challengedId: String,
    val challengedName: String,
    val createdAt: Long,
    val status: TeamChallengeStatus = TeamChallengeStatus.PENDING,
    val recordId: Long? = null,
    val serverGameId: String? = null,
)
