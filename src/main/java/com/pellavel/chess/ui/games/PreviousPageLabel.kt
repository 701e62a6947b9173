/*
 * Shows the localized previous-page text from the given Strings as plain Text.
 */
package com.pellavel.chess.ui.games

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.pellavel.chess.ui.i18n.Strings

@Composable
internal fun PreviousPageLabel(strings: Strings) {
    Text(text = strings.previousPage)
}
