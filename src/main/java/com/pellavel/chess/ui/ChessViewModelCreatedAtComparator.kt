/*
 * Orders ongoing team games newest first, by descending record creation time.
 */
package com.pellavel.chess.ui

class ChessViewModelCreatedAtComparator : Comparator<OngoingTeamGame> {
    override fun compare(first: OngoingTeamGame, second: OngoingTeamGame): Int =
        compareValues(second.record.createdAt, first.record.createdAt)
}
