/*
 * Bundles a session with a team snapshot into one immutable value.
 */
package com.pellavel.chess.ui

data class TeamServerJoinResult(
    val session: TeamServerSession,
    val team: TeamServerSnapshot,
)
