/*
 * Defines a fixed light palette and sans-serif typography, and ChessTheme applies both to its
 * content through MaterialTheme.
 */
package com.pellavel.chess.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

/**
 * Values are 0xAARRGGBB, so the leading FF makes each color fully opaque.
 */
val ChessBackground = Color(0xFFF2F7FF)
val ChessCard = Color.White
val ChessInk = Color(0xFF1A2338)
val ChessMutedInk = Color(0xFF61718F)
val ChessBlue = Color(0xFF3978EB)
val ChessMint = Color(0xFF33B895)
val ChessOrange = Color(0xFFF58638)

/**
 * Only these seven roles are overridden; every other color role keeps its Material 3 light
 * default.
 */
private val LightColors = lightColorScheme(
    primary = ChessBlue,
    onPrimary = Color.White,
    secondary = ChessMint,
    background = ChessBackground,
    onBackground = ChessInk,
    surface = ChessCard,
    onSurface = ChessInk,
)

/**
 * Starts from the default Typography and replaces five styles; all other styles keep their default
 * family and weight.
 */
private val AppTypography = Typography().run {
    copy(
        headlineLarge = headlineLarge.copy(fontWeight = FontWeight.Black, fontFamily = FontFamily.SansSerif),
        headlineMedium = headlineMedium.copy(fontWeight = FontWeight.Black, fontFamily = FontFamily.SansSerif),
        titleLarge = titleLarge.copy(fontWeight = FontWeight.Bold, fontFamily = FontFamily.SansSerif),
        bodyLarge = bodyLarge.copy(fontFamily = FontFamily.SansSerif),
        bodyMedium = bodyMedium.copy(fontFamily = FontFamily.SansSerif),
    )
}

/**
 * No dark scheme is selected here, so the light colors apply even when the system is in dark mode.
 */
@Composable
fun ChessTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = LightColors,
        typography = AppTypography,
        content = content,
    )
}
