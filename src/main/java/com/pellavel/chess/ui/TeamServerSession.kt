/*
 * Holds server URL, token and user identity; the key hash defaults to null.
 */
package com.pellavel.chess.ui

data class TeamServerSession(
    val serverUrl: String,
    val token: String,
    val userId: String,
    val displayName: String,
    val serverPublicKeyHash: String? = null,
)
