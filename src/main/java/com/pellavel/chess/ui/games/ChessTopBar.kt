/*
 * Lays out a screen header row: an optional back button, a title over a muted subtitle, and
 * caller-supplied action content.
 */
package com.pellavel.chess.ui.games

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.sp

import com.pellavel.chess.ui.theme.ChessMutedInk

/**
 * The back arrow shows only when onBack is given; topBarActions sit at the end of the row.
 */
@Composable
internal fun ChessTopBar(
    title: String,
    subtitle: String,
    onBack: (() -> Unit)? = null,
    topBarActions: @Composable () -> Unit = {},
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The game screen passes no onBack and so gets no arrow; the replay screen passes one.
        if (onBack != null) {
            IconButton(
                onClick = onBack,
                modifier = Modifier.testTag("top_bar_back"),
            ) {
                Text(text = "←", fontSize = 22.sp)
            }
        }
        // weight(1f) gives the titles all the width the arrow and the actions leave, which pushes
        // the actions to the row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(text = title, style = MaterialTheme.typography.titleLarge)
            Text(text = subtitle, color = ChessMutedInk, fontSize = 13.sp)
        }
        topBarActions()
    }
}
