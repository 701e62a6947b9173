package com.pellavel.chess.ui

/** Orders server games by descending ply. */
class ServerGamePlyDescendingComparator : Comparator<TeamServerGame> {
    /**
     * Arguments are swapped so the higher ply comes first, e.g. ply 40 before 12.
     */
    override fun compare(a: TeamServerGame, b: TeamServerGame): Int = b.ply.compareTo(a.ply)
}
