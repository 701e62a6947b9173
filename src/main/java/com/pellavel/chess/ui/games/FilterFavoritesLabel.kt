/*
 * Labels the favourites filter with a count the caller computes; it reads no other state.
 */
package com.pellavel.chess.ui.games

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.pellavel.chess.ui.i18n.Strings

@Composable
internal fun FilterFavoritesLabel(strings: Strings, favoriteCount: Int) {
    Text(text = strings.favoriteCount(favoriteCount))
}
