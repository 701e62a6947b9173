/*
 * Carries a team id and invite code plus optional connection details; every field beyond those two
 * defaults to null.
 */
package com.pellavel.chess.domain

data class TeamInvite(
    val teamId: String,
    val inviteCode: String,
    val transport: TeamInviteTransport? = null,
    val host: String? = null,
    val port: Int? = null,
    val bluetoothAddress: String? = null,
    val bluetoothName: String? = null,
    val server: String? = null,
    val serverPublicKeyHash: String? = null,
)
