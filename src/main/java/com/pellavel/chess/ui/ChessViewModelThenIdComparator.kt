/*
 * Wraps another server-game order and breaks its ties by descending id: when the primary order
 * returns 0, id "b" sorts before "a".
 */
package com.pellavel.chess.ui

class ChessViewModelThenIdComparator(
    private val primaryOrder: Comparator<TeamServerGame>
) : Comparator<TeamServerGame> {
    override fun compare(first: TeamServerGame, second: TeamServerGame): Int {
        val primary = primaryOrder.compare(first, second)
        return if (primary != 0) primary else compareValues(second.id, first.id)
    }
}
