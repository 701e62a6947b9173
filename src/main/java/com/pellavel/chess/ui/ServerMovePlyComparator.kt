/*
 * Orders server moves by ascending ply, and equal plies compare as equal.
 */
package com.pellavel.chess.ui

internal class ServerMovePlyComparator : Comparator<TeamServerMove> {
    override fun compare(
        a: TeamServerMove,
        b: TeamServerMove,
    ): Int = compareValues(a.ply, b.ply)
}
