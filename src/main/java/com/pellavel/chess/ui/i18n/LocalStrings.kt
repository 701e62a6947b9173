/*
 * A static composition local that supplies UI strings and falls back to Strings.system() when
 * nothing is provided.
 */
package com.pellavel.chess.ui.i18n

import androidx.compose.runtime.staticCompositionLocalOf

val LocalStrings = staticCompositionLocalOf { Strings.system() }
