/*
 * Pairs an IPv4 address string with its interface name for ranking.
 */
package com.pellavel.chess.ui

data class LanIpv4Candidate(
    val address: String,
    val interfaceName: String = "",
)
