/*
 * Holds one team member's identity and owner, online and bot flags.
 */
package com.pellavel.chess.domain

data class TeamMember(
    val id: String,
    val displayName: String,
    val isOwner: Boolean = false,
    val isOnline: Boolean = false,
    val isBot: Boolean = false,
)
