/*
 * Supplies the shared screen layout: a Column that fills the available space, scrolls vertically
 * and spaces its children evenly. Callers pass their content as a ColumnScope lambda, so Column
 * modifiers work inside it.
 */
package com.pellavel.chess.ui.games

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The scrolling column every screen is laid out in.
 */
@Composable
internal fun ScreenColumn(content: @Composable ColumnScope.() -> Unit) {
    // verticalScroll comes before padding, so the 16dp inset scrolls with the content instead of
    // staying fixed at the edges; children are 12dp apart.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content,
    )
}
