package com.pellavel.chess

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import com.journeyapps.barcodescanner.ScanOptions
import com.pellavel.chess.ui.ChessViewModel
import com.pellavel.chess.ui.games.ChessGameScreen
import com.pellavel.chess.ui.i18n.LocalStrings
import com.pellavel.chess.ui.i18n.Strings
import com.pellavel.chess.ui.theme.ChessTheme

/**
 * The screens MainActivity can show; the game screen is the start, and system back from any other
 * returns to it.
 */
private enum class Screen { Game }

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            val viewModel: ChessViewModel = viewModel()
            var screen by rememberSaveable { mutableStateOf(Screen.Game) }
            BackHandler(enabled = screen != Screen.Game) { screen = Screen.Game }
            ChessTheme {
                CompositionLocalProvider(LocalStrings provides Strings.system()) {
                    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                        when (screen) {
                            Screen.Game -> ChessGameScreen(
                                viewModel = viewModel,
                                // The history screen and the menu's team, learning and settings
                                // items come with their screens.
                                onOpenHistory = {},
                                menuItems = {},
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Scans only QR codes in the portrait activity, silently and with orientation locked.
 */
private fun teamScanOptions(prompt: String): ScanOptions {
    return ScanOptions().apply {
        setDesiredBarcodeFormats(ScanOptions.QR_CODE)
        setCaptureActivity(PortraitCaptureActivity::class.java)
        setPrompt(prompt)
        setBeepEnabled(false)
        setOrientationLocked(true)
    }
}
