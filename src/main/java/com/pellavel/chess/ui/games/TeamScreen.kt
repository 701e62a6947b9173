/*
 * Builds the team screen from ChessViewModel state and sends every tap either to the view model or
 * to one of the navigation callbacks. rememberBluetoothPermission wraps Bluetooth actions so they
 * run only inside a permission result, holding the action in state between launching the request
 * and getting the answer. Whether the team has a server URL picks the layout: a server status card
 * with server games, or DirectPlayCard with local hosting plus the locally tracked ongoing games.
 * TeamCard gives each section the same frame, and a leave dialog is drawn after the scrolling
 * column while confirmLeave is set.
 */
package com.pellavel.chess.ui.games

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder
import com.pellavel.chess.domain.TeamChallengeStatus
import com.pellavel.chess.domain.TeamInviteCodec
import com.pellavel.chess.domain.TeamInviteTransport
import com.pellavel.chess.ui.ChessViewModel
import com.pellavel.chess.ui.LanIpv4Picker
import com.pellavel.chess.ui.i18n.LocalStrings
import com.pellavel.chess.ui.theme.ChessBlue
import com.pellavel.chess.ui.theme.ChessMutedInk

/**
 * The runtime permissions Bluetooth play needs: the three Bluetooth ones from Android 12, location
 * (for discovery) before it.
 */
private val bluetoothPermissions: Array<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
    // Chosen once, when this top-level property is first initialized, from the device's API level;
    // at S or above all three Bluetooth permissions are asked for together.
    arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE)
} else {
    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
}

/**
 * Returns a function that runs its action once the Bluetooth permissions are granted; a refusal
 * goes to reportBluetoothPermissionDenied. Permissions already granted answer without a dialog.
 */
@Composable
internal fun rememberBluetoothPermission(viewModel: ChessViewModel): (() -> Unit) -> Unit {
    // Only one action can wait at a time: a second call before the first answer replaces the
    // waiting action.
    var pending by remember { mutableStateOf<(() -> Unit)?>(null) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
        val action = pending
        // The slot is cleared before the action runs, so one result never runs the same action
        // twice, and an action that asks again can store a new one.
        pending = null
        // Every requested permission must come back granted; one refusal drops the action and
        // reports the denial instead. For example, CONNECT and SCAN granted with ADVERTISE refused
        // counts as denied.
        if (results.values.all { it }) action?.invoke() else viewModel.reportBluetoothPermissionDenied()
    }
    // Each call stores the action and launches the request for the whole bluetoothPermissions
    // array, so the action runs only from the launcher's callback.
    return { action ->
        pending = action
        launcher.launch(bluetoothPermissions)
    }
}

/**
 * The team screen: the team list, the current team with its members, challenges and games, the
 * Wi-Fi and Bluetooth hosts with their QR code, and scanning to join. Once direct pairing starts,
 * the game screen opens.
 */
@Composable
internal fun TeamScreen(viewModel: ChessViewModel, onBack: () -> Unit, onScan: () -> Unit, onOpenGame: () -> Unit, onOpenReplay: () -> Unit) {
    val strings = LocalStrings.current
    val context = LocalContext.current
    // team is read once per composition into a local val, which lets the null check below
    // smart-cast it for the whole team section.
    val team = viewModel.team
    // A non-null serverUrl switches the screen to server mode; null means face-to-face play
    // through DirectPlayCard.
    val serverUrl = viewModel.teamServerUrl
    val localId = viewModel.localMemberId
    // The leave flag uses plain remember, so an open dialog is closed if the screen is recreated.
    var confirmLeave by remember { mutableStateOf(false) }
    val withBluetooth = rememberBluetoothPermission(viewModel)
    // Any result other than RESULT_CANCELED counts as granted. This launcher is started only
    // through onAllowDiscoverable, after the Bluetooth permissions are granted.
    val discoverableLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        // The system answers with the discoverable duration, or RESULT_CANCELED.
        if (result.resultCode == Activity.RESULT_CANCELED) {
            viewModel.reportBluetoothDiscoverableCancelled()
        } else {
            viewModel.reportBluetoothDiscoverableGranted()
        }
    }

    // Keyed on directPairingState, the effect restarts whenever that value changes and also runs
    // on first composition. Opening this screen while pairing is already in progress therefore
    // goes straight to the game.
    LaunchedEffect(viewModel.directPairingState) {
        if (viewModel.isDirectPairingInProgress()) onOpenGame()
    }

    ScreenColumn {
        // Without a selected team, the subtitle falls back to the selection hint.
        ChessTopBar(title = strings.team, subtitle = team?.name ?: strings.selectTeamHint, onBack = onBack)
        viewModel.teamMessage?.let { message ->
            Text(text = message, color = ChessBlue, modifier = Modifier.testTag("team_message"))
        }

        Text(text = strings.myTeams, fontWeight = FontWeight.Bold)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // One chip per team in viewModel.teams. A chip is selected when its id matches the
            // current team, so none is selected when team is null. A blank name falls back to the
            // invite code, so a team named " " shows its code.
            viewModel.teams.forEach { item ->
                FilterChip(
                    selected = item.id == team?.id,
                    onClick = { viewModel.selectTeam(item.id) },
                    label = { Text(text = item.name.ifBlank { item.inviteCode }) },
                    modifier = Modifier.testTag("team_${item.id}"),
                )
            }
        }
        if (viewModel.canCreateFaceToFaceTeam) {
            TeamCard {
                Text(text = strings.startFaceToFace, fontWeight = FontWeight.Bold)
                Text(text = strings.startFaceToFaceHint, color = ChessMutedInk, fontSize = 13.sp)
                Button(onClick = { viewModel.createTeam() }, modifier = Modifier.testTag("create_team")) {
                    Text(text = strings.startFaceToFace)
                }
            }
        }

        // Everything from here to the leave button needs a selected team; with none, only the top
        // bar, message, team chips and face-to-face card can show.
        if (team != null) {
            TeamCard {
                Text(text = team.name, fontWeight = FontWeight.Bold, modifier = Modifier.testTag("team_name"))
                Text(text = strings.membersCount(team.members.size), color = ChessMutedInk, fontSize = 13.sp)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(text = strings.inviteCode(team.inviteCode), modifier = Modifier.weight(1f))
                    // The copied invite is the view model's LAN invite payload when one exists.
                    // Otherwise it is encoded fresh from the team id, invite code, server URL and
                    // server key hash, and serverUrl may be null here. The clip is labelled with
                    // the QR title text.
                    TextButton(
                        onClick = {
                            val invite = viewModel.lanInvitePayload ?: TeamInviteCodec.encode(
                                teamId = team.id,
                                inviteCode = team.inviteCode,
                                server = serverUrl,
                                serverPublicKeyHash = viewModel.teamServerPublicKeyHash,
                            )
                            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            clipboard.setPrimaryClip(ClipData.newPlainText(strings.teamInviteQr, invite))
                        },
                        modifier = Modifier.testTag("copy_invite"),
                    ) {
                        Text(text = strings.copyInvite)
                    }
                }
            }

            // Server mode replaces DirectPlayCard with the server status card, and the
            // ongoing-games card further down is skipped in this mode.
            if (serverUrl != null) {
                TeamCard {
                    Text(text = strings.teamStatus, fontWeight = FontWeight.Bold)
                    Text(text = strings.serverTeamHint, color = ChessMutedInk, fontSize = 13.sp)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = when (viewModel.teamServerConnected) {
                                true -> strings.connected
                                false -> "✕"
                                null -> strings.connecting
                            },
                            modifier = Modifier.weight(1f).testTag("server_state"),
                        )
                        TextButton(onClick = { viewModel.refreshServerTeam() }, modifier = Modifier.testTag("refresh_server_team")) {
                            Text(text = "↻", fontSize = 20.sp)
                        }
                    }
                    // One row per ongoing server game, labelled with both names and the ply count,
                    // e.g. a game at ply 14 shows steps(14).
                    viewModel.ongoingServerGames.forEach { game ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(text = "${game.whiteName} – ${game.blackName} · ${strings.steps(game.ply)}", modifier = Modifier.weight(1f))
                            // resumeServerTeamGame returns whether the game could be resumed, and
                            // the game screen opens only on true.
                            TextButton(
                                onClick = { if (viewModel.resumeServerTeamGame(game)) onOpenGame() },
                                modifier = Modifier.testTag("continue_server_${game.id}"),
                            ) {
                                Text(text = strings.continueGame)
                            }
                        }
                    }
                }
            } else {
                // onAllowDiscoverable chains two requests: first the Bluetooth permissions, and
                // only once they are granted the system discoverable prompt, whose answer goes to
                // discoverableLauncher.
                DirectPlayCard(viewModel, onScan, withBluetooth, onAllowDiscoverable = {
                    withBluetooth {
                        discoverableLauncher.launch(Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE))
                    }
                })
            }

            TeamCard {
                Text(text = strings.teamMembers, fontWeight = FontWeight.Bold)
                // Every member gets a row. The local member, matched by localMemberId, gets
                // strings.me appended and no challenge button.
                team.members.forEach { member ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = member.displayName + if (member.id == localId) strings.me else "",
                            modifier = Modifier.weight(1f),
                        )
                        if (member.id != localId) {
                            // challengeMember receives onOpenGame as onGameStarted, so whether and
                            // when the game screen opens is left to the view model calling it; bot
                            // members get their own button label.
                            TextButton(
                                onClick = { viewModel.challengeMember(member.id, onGameStarted = onOpenGame) },
                                modifier = Modifier.testTag("challenge_${member.id}"),
                            ) {
                                Text(text = if (member.isBot) strings.challengeBot else strings.sendChallenge)
                            }
                        }
                    }
                }
                // none is also true for an empty list, so the invite hint shows both when the team
                // holds only the local member and when it has no members at all.
                if (team.members.none { it.id != localId }) {
                    Text(text = strings.inviteThenPlayHint, color = ChessMutedInk, fontSize = 13.sp)
                }
            }

            TeamCard {
                Text(text = strings.challenges, fontWeight = FontWeight.Bold)
                // Only PENDING challenges are listed; a challenge with any other status is
                // filtered out.
                val pending = team.challenges.filter { it.status == TeamChallengeStatus.PENDING }
                if (pending.isEmpty()) Text(text = strings.noChallenges, color = ChessMutedInk, fontSize = 13.sp)
                pending.forEach { challenge ->
                    Text(text = "${challenge.challengerName} → ${challenge.challengedName}")
                    // Accept and decline appear only for the challenged member; the challenger and
                    // every other member see just the names line.
                    if (challenge.challengedId == localId) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Like challengeMember, acceptChallenge gets onOpenGame as its
                            // onGameStarted callback instead of navigating here.
                            Button(
                                onClick = { viewModel.acceptChallenge(challenge, onGameStarted = onOpenGame) },
                                modifier = Modifier.testTag("accept_${challenge.id}"),
                            ) {
                                Text(text = strings.acceptChallenge)
                            }
                            OutlinedButton(
                                onClick = { viewModel.declineChallenge(challenge) },
                                modifier = Modifier.testTag("decline_${challenge.id}"),
                            ) {
                                Text(text = strings.declineChallenge)
                            }
                        }
                    }
                }
            }

            // Locally tracked games are listed only in face-to-face mode; in server mode the
            // server card lists games instead.
            if (serverUrl == null) {
                TeamCard {
                    Text(text = strings.ongoingGames, fontWeight = FontWeight.Bold)
                    val ongoing = viewModel.ongoingTeamGames
                    if (ongoing.isEmpty()) Text(text = strings.noOngoingTeamGames, color = ChessMutedInk, fontSize = 13.sp)
                    ongoing.forEach { game ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Reads as opponent, move count and colour title, e.g. Ann · steps(12)
                            // · colorTitle(currentTurn).
                            Text(
                                text = "${game.opponentName} · ${strings.steps(game.record.moveCount)} · ${strings.colorTitle(game.currentTurn)}",
                                modifier = Modifier.weight(1f),
                            )
                            // resumeTeamGame returns whether resuming worked, and the game screen
                            // opens only on true, as with server games.
                            TextButton(
                                onClick = { if (viewModel.resumeTeamGame(game.record)) onOpenGame() },
                                modifier = Modifier.testTag("continue_${game.record.id}"),
                            ) {
                                Text(text = strings.continueGame)
                            }
                        }
                    }
                }
            }

            TeamCard {
                Text(text = strings.teamGames, fontWeight = FontWeight.Bold)
                // Finished and unfinished team games are both listed. Tapping one starts a replay
                // of its record and then opens the replay screen.
                val records = viewModel.teamGameHistory
                if (records.isEmpty()) Text(text = strings.teamGamesEmpty, color = ChessMutedInk, fontSize = 13.sp)
                records.forEach { record ->
                    TextButton(
                        onClick = {
                            viewModel.startReplay(record)
                            onOpenReplay()
                        },
                        modifier = Modifier.testTag("team_game_${record.id}"),
                    ) {
                        // A null result marks an unfinished game, which shows inProgress instead
                        // of a status title.
                        Text(
                            text = "${record.whitePlayer} – ${record.blackPlayer} · " +
                                (record.result?.let { strings.statusTitle(it) } ?: strings.inProgress) +
                                " · ${strings.steps(record.moveCount)}",
                        )
                    }
                }
            }

            // This button only opens the confirmation; leaveTeam runs from the dialog.
            OutlinedButton(onClick = { confirmLeave = true }, modifier = Modifier.testTag("leave_team")) {
                Text(text = strings.leaveTeam)
            }
        }
    }

    // The dialog is emitted after ScreenColumn, so it sits outside the scrolling content.
    // Confirming clears the flag before leaveTeam, while dismissing or cancelling only clears it.
    if (confirmLeave) {
        AlertDialog(
            onDismissRequest = { confirmLeave = false },
            title = { Text(text = strings.leaveTeam) },
            text = { Text(text = strings.leaveTeamConfirm) },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmLeave = false
                        viewModel.leaveTeam()
                    },
                    modifier = Modifier.testTag("confirm_leave"),
                ) {
                    Text(text = strings.leave)
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmLeave = false }) {
                    Text(text = strings.cancel)
                }
            },
        )
    }
}

/**
 * Face-to-face play: without a host, the Wi-Fi and Bluetooth start buttons and scanning; with one,
 * its QR code and what the other phone needs to find it.
 */
@Composable
private fun DirectPlayCard(
    viewModel: ChessViewModel,
    onScan: () -> Unit,
    withBluetooth: (() -> Unit) -> Unit,
    onAllowDiscoverable: () -> Unit,
) {
    val strings = LocalStrings.current
    val context = LocalContext.current
    // A non-null payload chooses between the start buttons and the QR view. The same payload is
    // encoded as the QR and decoded for the readable details.
    val payload = viewModel.lanInvitePayload
    // Any transport value other than BLUETOOTH takes the Wi-Fi branch below.
    val bluetooth = viewModel.directTransport == TeamInviteTransport.BLUETOOTH
    TeamCard {
        Text(text = strings.faceToFaceReady, fontWeight = FontWeight.Bold)
        // The Wi-Fi hint and settings button show whenever Wi-Fi is not connected, whether or not
        // a host is running and for either transport.
        if (!viewModel.wifiConnected) {
            Text(text = strings.wifiRequiredHint, color = ChessMutedInk, fontSize = 13.sp, modifier = Modifier.testTag("wifi_required_hint"))
            OutlinedButton(
                onClick = { context.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS)) },
                modifier = Modifier.testTag("open_wifi_settings"),
            ) {
                Text(text = strings.openWifiSettings)
            }
        }
        if (payload == null) {
            Text(text = strings.faceToFaceReadyHint, color = ChessMutedInk, fontSize = 13.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The Wi-Fi host starts directly, while the Bluetooth host goes through
                // withBluetooth and starts only after a granting permission result.
                Button(onClick = { viewModel.startLanHost() }, modifier = Modifier.testTag("start_lan_host")) {
                    Text(text = strings.startLanHost)
                }
                Button(
                    onClick = { withBluetooth { viewModel.startBluetoothHost() } },
                    modifier = Modifier.testTag("start_bluetooth_host"),
                ) {
                    Text(text = strings.startBluetoothHost)
                }
            }
        } else {
            // decode may give null. In that case the QR still shows the raw payload, but the name,
            // address and port lines are skipped.
            val invite = TeamInviteCodec.decode(payload)
            Text(text = if (bluetooth) strings.bluetoothHostQr else strings.lanHostQr, fontWeight = FontWeight.Bold)
            // remember keyed on payload encodes the bitmap again only when the payload changes;
            // the bitmap is 512 by 512 pixels and is scaled into a 220dp box.
            val qr = remember(payload) { BarcodeEncoder().encodeBitmap(payload, BarcodeFormat.QR_CODE, 512, 512).asImageBitmap() }
            Image(
                bitmap = qr,
                contentDescription = if (bluetooth) strings.bluetoothQr else strings.wifiQr,
                modifier = Modifier.size(220.dp).align(Alignment.CenterHorizontally).testTag("invite_qr"),
            )
            Text(text = if (bluetooth) strings.qrHintBluetooth else strings.qrHintWifi, color = ChessMutedInk, fontSize = 13.sp)
            if (bluetooth) {
                // The Bluetooth name comes from the decoded invite, and the line is left out when
                // it is absent.
                invite?.bluetoothName?.let { Text(text = strings.bluetoothName(it), modifier = Modifier.testTag("bluetooth_name")) }
                Text(text = strings.bluetoothNameHint, color = ChessMutedInk, fontSize = 13.sp)
                Text(
                    text = if (viewModel.bluetoothDiscoverable) strings.discoverableOn else strings.discoverableOff,
                    modifier = Modifier.testTag("discoverable_state"),
                )
                // The button asking for discoverability shows only while bluetoothDiscoverable is
                // false.
                if (!viewModel.bluetoothDiscoverable) {
                    OutlinedButton(onClick = onAllowDiscoverable, modifier = Modifier.testTag("allow_discoverable")) {
                        Text(text = strings.allowDiscoverable)
                    }
                }
                Button(onClick = { viewModel.stopBluetoothHost() }, modifier = Modifier.testTag("stop_bluetooth_host")) {
                    Text(text = strings.stopBluetoothHost)
                }
            } else {
                // The host address is shown, with an extra hint when LanIpv4Picker.isEmulatorNat
                // reports it as an emulator NAT address.
                invite?.host?.let { host ->
                    Text(text = strings.wifiIp(host), modifier = Modifier.testTag("wifi_ip"))
                    if (LanIpv4Picker.isEmulatorNat(host)) Text(text = strings.emulatorIpHint, color = ChessMutedInk, fontSize = 13.sp)
                }
                // The port line shows only when the decoded invite carries a port.
                invite?.port?.let { Text(text = strings.port(it), modifier = Modifier.testTag("wifi_port")) }
                Button(onClick = { viewModel.stopLanHost() }, modifier = Modifier.testTag("stop_lan_host")) {
                    Text(text = strings.stopLanHost)
                }
            }
        }
        // The LAN hint and the scan button show in every state, so this phone can scan another
        // host's code even while it is hosting.
        Text(text = strings.wifiLanHint, color = ChessMutedInk, fontSize = 13.sp)
        OutlinedButton(onClick = onScan, modifier = Modifier.testTag("scan_to_play")) {
            Text(text = strings.scanToPlay)
        }
    }
}

/**
 * Frames one section of the team screen: a full-width card around a Column with 16dp padding and
 * 8dp spacing, tighter than ScreenColumn's 12dp. The ColumnScope receiver lets callers use Column
 * modifiers, as DirectPlayCard does to centre the QR image.
 */
@Composable
private fun TeamCard(content: @Composable ColumnScope.() -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            content = content,
        )
    }
}
