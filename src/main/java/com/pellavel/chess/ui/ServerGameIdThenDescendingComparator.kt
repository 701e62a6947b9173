package com.pellavel.chess.ui

/** Breaks ties of the given comparator by descending server game id. */
class ServerGameIdThenDescendingComparator(
    private val primaryOrder: Comparator<TeamServerGame>,
) : Comparator<TeamServerGame> {
    override fun compare(a: TeamServerGame, b: TeamServerGame): Int {
        val primary = primaryOrder.compare(a, b)
        // On a primary tie, the larger id sorts first.
        return if (primary != 0) primary else b.id.compareTo(a.id)
    }
}
