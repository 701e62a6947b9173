/*
 * Hosts the app's single Compose tree. One ChessViewModel serves every screen, and a saved
 * `screen` value picks which screen is drawn. Navigation is done by callbacks that reassign that
 * value. Replay also records the screen that opened it, so leaving replay returns there. Team
 * invites arrive through a QR scan that first needs the camera permission, and Bluetooth invites
 * also need Bluetooth permissions, before viewModel.joinTeam receives the scanned text. On each
 * resume the view model re-reads Wi-Fi and Bluetooth host state.
 */
package com.pellavel.chess

import android.Manifest
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.pellavel.chess.domain.TeamInviteCodec
import com.pellavel.chess.domain.TeamInviteTransport
import com.pellavel.chess.ui.ChessViewModel
import com.pellavel.chess.ui.games.ChessGameScreen
import com.pellavel.chess.ui.games.HistoryScreen
import com.pellavel.chess.ui.games.LearningScreen
import com.pellavel.chess.ui.games.ReplayScreen
import com.pellavel.chess.ui.games.SettingsScreen
import com.pellavel.chess.ui.games.TeamScreen
import com.pellavel.chess.ui.games.rememberBluetoothPermission
import com.pellavel.chess.ui.i18n.LocalStrings
import com.pellavel.chess.ui.i18n.Strings
import com.pellavel.chess.ui.theme.ChessTheme

/**
 * The screens MainActivity can show; the game screen is the start, and system back from any other
 * returns to it, except from Replay, which returns to the screen that opened it.
 */
private enum class Screen { Game, History, Replay, Learning, Settings, Team }

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // viewModel() is scoped to this activity, so it is the same instance that onResume
            // later obtains through ViewModelProvider(this).
            val viewModel: ChessViewModel = viewModel()
            // rememberSaveable keeps the current screen across configuration changes and state
            // restoration, so a rotation does not drop the user back to Game.
            var screen by rememberSaveable { mutableStateOf(Screen.Game) }
            // The screen that opened the replay, which its back returns to.
            var replayFrom by rememberSaveable { mutableStateOf(Screen.History) }
            // The origin is stored before switching, so both the system back and ReplayScreen's
            // onBack return to it. For example, opening from Learning stores Learning, and leaving
            // replay shows Learning again.
            val openReplay = { from: Screen -> replayFrom = from; screen = Screen.Replay }
            // Every way out of Replay goes through here, so viewModel.exitReplay runs before the
            // opener is shown again.
            val leaveReplay = { viewModel.exitReplay(); screen = replayFrom }
            val withBluetooth = rememberBluetoothPermission(viewModel)
            // contents is null when the scan is cancelled, including by the close button in
            // PortraitCaptureActivity, so nothing is joined. Text that TeamInviteCodec cannot
            // decode has no transport, so it takes the plain joinTeam branch unchanged.
            val scanLauncher = rememberLauncherForActivityResult(ScanContract()) { result ->
                result.contents?.let { contents ->
                    // A Bluetooth invite needs the Bluetooth permissions before joining.
                    if (TeamInviteCodec.decode(contents)?.transport == TeamInviteTransport.BLUETOOTH) {
                        withBluetooth { viewModel.joinTeam(contents) }
                    } else {
                        viewModel.joinTeam(contents)
                    }
                }
            }
            // This is the entry point of a scan: it asks for CAMERA, opens the scanner only if
            // that is granted, and otherwise reports to the view model that scanning is
            // unavailable.
            val scan = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
                if (granted) scanLauncher.launch(teamScanOptions(Strings.system().scanPrompt)) else viewModel.reportTeamScanUnavailable()
            }
            // The handler is disabled on Game, so system back there falls through to the
            // activity's default handling.
            BackHandler(enabled = screen != Screen.Game) {
                // Replay takes the leaveReplay path so it can return to its opener; every other
                // screen goes straight back to Game.
                if (screen == Screen.Replay) leaveReplay() else screen = Screen.Game
            }
            ChessTheme {
                // The strings are resolved here and provided through LocalStrings to every screen
                // below, and the menu labels use the same instance.
                val strings = Strings.system()
                CompositionLocalProvider(LocalStrings provides strings) {
                    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                        when (screen) {
                            Screen.Game -> ChessGameScreen(
                                viewModel = viewModel,
                                onOpenHistory = { screen = Screen.History },
                                onScan = { scan.launch(Manifest.permission.CAMERA) },
                                menuItems = {
                                    listOf(
                                        Screen.Team to strings.team,
                                        Screen.Learning to strings.learning,
                                        Screen.Settings to strings.settings,
                                    ).forEach { (target, label) ->
                                        DropdownMenuItem(
                                            text = { Text(label) },
                                            onClick = { screen = target },
                                            modifier = Modifier.testTag("menu_${target.name.lowercase()}"),
                                        )
                                    }
                                },
                            )
                            Screen.History -> HistoryScreen(
                                viewModel = viewModel,
                                onBack = { screen = Screen.Game },
                                onOpenReplay = { openReplay(Screen.History) },
                            )
                            Screen.Replay -> ReplayScreen(viewModel = viewModel, onBack = leaveReplay)
                            Screen.Learning -> LearningScreen(
                                viewModel = viewModel,
                                onBack = { screen = Screen.Game },
                                onOpenLesson = { openReplay(Screen.Learning) },
                            )
                            Screen.Settings -> SettingsScreen(viewModel = viewModel, onBack = { screen = Screen.Game })
                            Screen.Team -> TeamScreen(
                                viewModel = viewModel,
                                onBack = { screen = Screen.Game },
                                onScan = { scan.launch(Manifest.permission.CAMERA) },
                                onOpenGame = { screen = Screen.Game },
                                onOpenReplay = { openReplay(Screen.Team) },
                            )
                        }
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Wi-Fi or the Bluetooth name may have changed in the system settings meanwhile.
        ViewModelProvider(this)[ChessViewModel::class.java].apply {
            refreshWifiConnected()
            refreshBluetoothHostInvite()
        }
    }
}

/**
 * The scanner accepts only QR codes, shows the portrait capture activity below with the given
 * prompt, and keeps the beep off and the orientation locked.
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
