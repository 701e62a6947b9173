/*
 * Holds one member's id, display name, role text, online state and bot flag.
 */
package com.pellavel.chess.ui

data class TeamServerMember(
    val id: String,
    val displayName: String,
    val role: String,
    val online: Boolean,
    val isBot: Boolean,
)
