/*
 * Bundles a parsed challenge, its optional game, and the server's flags.
 */
package com.pellavel.chess.ui

internal data class TeamServerChallengeResult(
    val challenge: TeamServerChallenge,
    val game: TeamServerGame?,
    val bot: Boolean,
    val duplicate: Boolean
)
