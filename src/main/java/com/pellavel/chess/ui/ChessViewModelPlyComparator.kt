/*
 * Orders server games by descending ply, so the game with the most moves comes first.
 */
package com.pellavel.chess.ui

class ChessViewModelPlyComparator : Comparator<TeamServerGame> {
    override fun compare(first: TeamServerGame, second: TeamServerGame): Int =
        compareValues(second.ply, first.ply)
}
