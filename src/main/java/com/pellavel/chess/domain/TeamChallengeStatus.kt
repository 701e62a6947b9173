/*
 * Lists the four states a team challenge can hold.
 */
package com.pellavel.chess.domain

enum class TeamChallengeStatus {
    PENDING,
    ACCEPTED,
    DECLINED,
    COMPLETED,
}
