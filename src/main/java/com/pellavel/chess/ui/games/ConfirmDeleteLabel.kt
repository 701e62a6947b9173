/*
 * Shows the localized delete-confirmation text in bold red, marking the action as destructive.
 */
package com.pellavel.chess.ui.games

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

import com.pellavel.chess.ui.i18n.Strings

@Composable
internal fun ConfirmDeleteLabel(strings: Strings) {
    Text(
        text = strings.confirmDelete,
        color = Color(0xFFE53935),
        fontWeight = FontWeight.Bold,
    )
}
