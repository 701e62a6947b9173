package com.pellavel.chess.domain

import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

object TeamInviteCodec {
    fun encode(
        teamId: String,
        inviteCode: String,
        host: String? = null,
        port: Int? = null,
        bluetoothAddress: String? = null,
        bluetoothName: String? = null,
        server: String? = null,
        serverPublicKeyHash: String? = null,
        transport: TeamInviteTransport? = null
    ): String {
        val parts = mutableListOf<String>()
        parts.add("team=${encodeQueryValue(teamId)}")
        parts.add("code=${encodeQueryValue(inviteCode)}")
        // An explicit transport wins; otherwise LAN is inferred only when host and port will both
        // be written, matching decode.
        val resolvedTransport = transport ?: if (!host.isNullOrBlank() && port != null) {
            TeamInviteTransport.LAN
        } else {
            null
        }
        if (resolvedTransport != null) {
            parts.add("transport=${resolvedTransport.name.lowercase()}")
        }
        // Host and port are written together or not at all, so a port without a host is dropped.
        if (!host.isNullOrBlank() && port != null) {
            parts.add("host=${encodeQueryValue(host)}")
            parts.add("port=$port")
        }
        if (!bluetoothAddress.isNullOrBlank()) {
            parts.add("bluetooth_address=${encodeQueryValue(bluetoothAddress)}")
        }
        if (!bluetoothName.isNullOrBlank()) {
            parts.add("bluetooth_name=${encodeQueryValue(bluetoothName)}")
        }
        if (!server.isNullOrBlank()) {
            parts.add("server=${encodeQueryValue(server)}")
        }
        if (!serverPublicKeyHash.isNullOrBlank()) {
            parts.add("server_public_key_sha256=${encodeQueryValue(serverPublicKeyHash)}")
        }
        return "chess-team://join?${parts.joinToString("&")}"
    }

    /**
     * Returns null for input that is neither a link nor a bare code, or that has no non-blank
     * code.
     */
    fun decode(raw: String): TeamInvite? {
        val contents = raw.trim()
        val query = when {
            contents.startsWith("chess-team://join?", ignoreCase = true) ->
                contents.substringAfter('?')
            // A bare code such as "AB12CD" becomes the query "code=AB12CD" and is parsed the same
            // way.
            contents.matches(Regex("[A-Za-z0-9]{6,16}")) ->
                "code=$contents"
            else -> return null
        }

        val pairs = query.split('&')
            .mapNotNull { part ->
                val separator = part.indexOf('=')
                // Parts with no '=' or an empty key are skipped; for a duplicate key, toMap keeps
                // the last value.
                if (separator <= 0) return@mapNotNull null
                val key = decodeQueryValue(part.substring(0, separator)) ?: return@mapNotNull null
                val value = decodeQueryValue(part.substring(separator + 1)) ?: return@mapNotNull null
                key to value
            }
            .toMap()

        val code = pairs["code"]?.takeIf { it.isNotBlank() } ?: return null
        val transport = TeamInviteTransport.fromRaw(pairs["transport"])
        val host = pairs["host"]?.takeIf { it.isNotBlank() }
        // A non-numeric or out-of-range port becomes null, which also prevents LAN inference
        // below.
        val port = pairs["port"]?.toIntOrNull()?.takeIf { it in 1..65535 }
        val bluetoothAddress = pairs["bluetooth_address"]?.takeIf { it.isNotBlank() }
        val bluetoothName = pairs["bluetooth_name"]?.takeIf { it.isNotBlank() }
        val server = pairs["server"]?.takeIf { it.isNotBlank() }
        // "server_key" is read only when "server_public_key_sha256" is absent or blank.
        val serverPublicKeyHash = pairs["server_public_key_sha256"]?.takeIf { it.isNotBlank() }
            ?: pairs["server_key"]?.takeIf { it.isNotBlank() }

        // A missing or blank team falls back to the code, so "AB12CD" yields teamId "team-AB12CD".
        return TeamInvite(
            teamId = pairs["team"].orEmpty().ifBlank { "team-$code" },
            inviteCode = code,
            transport = transport ?: if (host != null && port != null) TeamInviteTransport.LAN else null,
            host = host,
            port = port,
            bluetoothAddress = bluetoothAddress,
            bluetoothName = bluetoothName,
            server = server,
            serverPublicKeyHash = serverPublicKeyHash
        )
    }

    private fun encodeQueryValue(value: String): String =
        URLEncoder.encode(value, StandardCharsets.UTF_8.name())

    /**
     * A malformed percent escape makes URLDecoder throw; this returns null so that pair is dropped
     * instead.
     */
    private fun decodeQueryValue(value: String): String? =
        runCatching { URLDecoder.decode(value, StandardCharsets.UTF_8.name()) }.getOrNull()
}
