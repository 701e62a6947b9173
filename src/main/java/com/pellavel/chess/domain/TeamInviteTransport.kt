/*
 * Lists the invite transports and parses their link form case-insensitively, accepting "bt" for
 * Bluetooth.
 */
package com.pellavel.chess.domain

enum class TeamInviteTransport {
    LAN,
    BLUETOOTH;

    companion object {
        fun fromRaw(value: String?): TeamInviteTransport? =
            when (value?.trim()?.lowercase()) {
                "lan" -> LAN
                "bluetooth", "bt" -> BLUETOOTH
                else -> null
            }
    }
}
