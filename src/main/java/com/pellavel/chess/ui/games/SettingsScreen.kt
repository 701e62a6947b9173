/*
 * Lets the player edit and save the display name with a text field seeded from
 * viewModel.displayName, a save button that checks the trimmed text, and a line showing the stored
 * name. The edited text and the refusal flag both live in rememberSaveable state, so they survive
 * recreation. The field is seeded only on first composition, so a later change to displayName does
 * not overwrite what is typed.
 */
package com.pellavel.chess.ui.games

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.pellavel.chess.ui.ChessViewModel
import com.pellavel.chess.ui.i18n.LocalStrings
import com.pellavel.chess.ui.theme.ChessMutedInk

/**
 * The display name. Neither updateDisplayName nor TeamRepository.saveDisplayName checks
 * playerNameRule, so this screen refuses an empty or longer-than-20 name and marks the rule.
 */
@Composable
internal fun SettingsScreen(viewModel: ChessViewModel, onBack: () -> Unit) {
    val strings = LocalStrings.current
    var name by rememberSaveable { mutableStateOf(viewModel.displayName) }
    // refused stays set, keeping the field in its error state, until a later press passes the
    // check.
    var refused by rememberSaveable { mutableStateOf(false) }
    ScreenColumn {
        ChessTopBar(title = strings.settingsTitle, subtitle = strings.settingsSubtitle, onBack = onBack)
        Text(text = strings.myName, fontWeight = FontWeight.Bold)
        Text(text = strings.myNameHint, color = ChessMutedInk, fontSize = 13.sp)
        OutlinedTextField(
            value = name,
            onValueChange = { name = it },
            label = { Text(text = strings.playerName) },
            supportingText = { Text(text = strings.playerNameRule) },
            isError = refused,
            singleLine = true,
            modifier = Modifier
                .fillMaxWidth()
                .testTag("player_name"),
        )
        Button(
            onClick = {
                refused = name.trim().let { it.isEmpty() || it.length > 20 }
                if (!refused) viewModel.updateDisplayName(name)
            },
            modifier = Modifier.testTag("save_name"),
        ) {
            Text(text = strings.saveName)
        }
        Text(text = strings.currentName(viewModel.displayName), modifier = Modifier.testTag("current_name"))
    }
}
