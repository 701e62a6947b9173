/*
 * Chooses the address a LAN peer can most likely reach. It drops malformed, 127.x, 0.x and
 * 169.254.x addresses, then ranks the rest by address range plus interface name, and the lowest
 * total wins.
 */
package com.pellavel.chess.ui

object LanIpv4Picker {
    fun pick(candidates: List<LanIpv4Candidate>): String? = candidates
        .filter { isUsableIpv4(it.address) }
        .minByOrNull(::score)
        ?.address

    fun isEmulatorNat(address: String): Boolean {
        val octets = ipv4Parts(address) ?: return false
        // True only for 10.0.2.x and 10.0.3.x.
        return octets[0] == 10 && octets[1] == 0 && (octets[2] == 2 || octets[2] == 3)
    }

    private fun score(candidate: LanIpv4Candidate): Int {
        val addressRank = addressScore(candidate.address)
        val name = candidate.interfaceName.lowercase()
        val interfaceRank = when {
            name.startsWith("wlan") || name.startsWith("wifi") || name.startsWith("ap") -> 0
            name.startsWith("eth") || name.startsWith("en") -> 2
            name.startsWith("rmnet") || name.startsWith("ccmni") || name.startsWith("wwan") -> 15
            name.startsWith("tun") || name.startsWith("utun") || name.startsWith("ppp") ||
                name.startsWith("vpn") || name.startsWith("wg") -> 20
            // Any other name scores 8 unless it contains dummy, which scores 25.
            name.contains("dummy").not() && name.contains("dummy0").not() -> 8
            else -> 25
        }
        return addressRank + interfaceRank
    }

    private fun addressScore(address: String): Int {
        val octets = ipv4Parts(address) ?: return 1000
        return when {
            octets[0] == 192 && octets[1] == 168 -> 0
            octets[0] == 172 && octets[1] in 16..31 -> 10
            isEmulatorNat(address) -> 80
            octets[0] == 10 -> 20
            octets[0] == 198 && octets[1] in 18..19 -> 90
            else -> 50
        }
    }

    private fun isUsableIpv4(address: String): Boolean {
        val octets = ipv4Parts(address) ?: return false
        if (octets[0] == 127) return false
        if (octets[0] == 0) return false
        return !(octets[0] == 169 && octets[1] == 254)
    }

    private fun ipv4Parts(address: String): List<Int>? {
        val parts = address.split('.')
        if (parts.size != 4) return null
        // This return exits ipv4Parts itself, so one non-numeric part, as in 1.2.x.4, gives null.
        val octets = parts.map { it.toIntOrNull() ?: return null }
        return octets.takeIf { value -> value.all { it in 0..255 } }
    }
}
