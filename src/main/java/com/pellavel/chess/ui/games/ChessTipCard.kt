/*
 * Shows a titled hint in a full-width card: a bold title above smaller muted body text, with 4 dp
 * between them. The game screen fills it with move tips and the replay screen with a lesson's key
 * idea and coaching text.
 */
package com.pellavel.chess.ui.games

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pellavel.chess.ui.theme.ChessMutedInk

@Composable
internal fun ChessTipCard(title: String, body: String) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(text = title, fontWeight = FontWeight.Bold)
            Text(text = body, color = ChessMutedInk, fontSize = 13.sp)
        }
    }
}
