/*
 * Provides the import-PGN button and its dialog for a history top bar. The typed or pasted text,
 * the last error and the open flag are MutableStates owned by the caller, so this composable only
 * reads and writes them. Pressing add hands the text to the view model's importPgn, which returns
 * an error string or null.
 */
package com.pellavel.chess.ui.games

import android.content.ClipboardManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.pellavel.chess.ui.ChessViewModel
import com.pellavel.chess.ui.i18n.Strings
import com.pellavel.chess.ui.theme.ChessMutedInk

/**
 * The import action and its dialog. A failed import keeps the dialog open with importPgn's error;
 * a successful one clears the text and closes it.
 */
@Composable
internal fun ChessTopBarActions(
    pgnText: MutableState<String>,
    importError: MutableState<String?>,
    importDialogOpen: MutableState<Boolean>,
    strings: Strings,
) {
    // Fetched with viewModel(), so it is the ChessViewModel of the nearest ViewModelStoreOwner
    // rather than an instance passed in.
    val viewModel: ChessViewModel = viewModel()
    val context = LocalContext.current
    TextButton(
        onClick = { importDialogOpen.value = true },
        modifier = Modifier.testTag("history_import_pgn"),
    ) {
        Text(text = strings.importPgn)
    }
    // The dialog exists only while the caller's flag is true; dismissing it keeps the typed text.
    if (importDialogOpen.value) {
        AlertDialog(
            onDismissRequest = { importDialogOpen.value = false },
            title = { Text(text = strings.importPgnTitle) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(text = strings.importPgnHint, color = ChessMutedInk)
                    OutlinedTextField(
                        value = pgnText.value,
                        onValueChange = { pgnText.value = it },
                        label = { Text(text = strings.pgnText) },
                        minLines = 4,
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("pgn_text"),
                    )
                    // Replaces the field with the first clip item coerced to text; if there is no
                    // clipboard service or no primary clip, the text is left unchanged.
                    TextButton(
                        onClick = {
                            context.getSystemService(ClipboardManager::class.java)?.primaryClip
                                ?.getItemAt(0)
                                ?.coerceToText(context)
                                ?.let { pgnText.value = it.toString() }
                        },
                        modifier = Modifier.testTag("pgn_paste"),
                    ) {
                        Text(text = strings.pasteClipboard)
                    }
                    // Shows the error from the last add attempt. Cancelling keeps it, so it is
                    // still there when the dialog reopens.
                    importError.value?.let { error ->
                        Text(
                            text = error,
                            color = Color(0xFFE53935),
                            modifier = Modifier.testTag("pgn_error"),
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        val error = viewModel.importPgn(pgnText.value)
                        importError.value = error
                        if (error == null) {
                            // importError was just set to null, so the next opening shows neither
                            // old text nor an old error.
                            pgnText.value = ""
                            importDialogOpen.value = false
                        }
                    },
                    modifier = Modifier.testTag("pgn_add"),
                ) {
                    Text(text = strings.addToHistory)
                }
            },
            dismissButton = {
                TextButton(onClick = { importDialogOpen.value = false }) {
                    Text(text = strings.cancel)
                }
            },
        )
    }
}
