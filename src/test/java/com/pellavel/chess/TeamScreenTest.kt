/*
 * Runs face-to-face team play through MainActivity while the test plays the other phone, over a
 * loopback TCP socket or Robolectric's shadow Bluetooth sockets. Both links carry
 * newline-delimited JSON. Peer reads the app's messages on its own thread into a shared list, and
 * await polls that list while the main looper runs. pairAsHost and pairAsJoiner script the order a
 * game needs: hello, game_start, game_ready from both sides, then moves. The tests go on from the
 * board these leave, and RecordingServerSocket exposes the app's Bluetooth server socket.
 */
package com.pellavel.chess

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.google.zxing.client.android.Intents
import com.pellavel.chess.domain.ChessGameMode
import com.pellavel.chess.domain.TeamInviteCodec
import com.pellavel.chess.ui.DirectPairingState
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothServerSocket
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Face-to-face team play through MainActivity; the test plays the other phone. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingServerSocket::class])
class TeamScreenTest : MainActivityTest() {
    /**
     * The adapter that the shadow calls below configure.
     */
    private val adapter get() = BluetoothAdapter.getDefaultAdapter()

    /**
     * performScrollTo fails for a node with no scrollable ancestor, so confirm_leave is clicked
     * without it.
     */
    override fun tap(tag: String) {
        rule.onNodeWithTag(tag).apply { if (tag != "confirm_leave") performScrollTo() }.performClick()
        rule.waitForIdle()
    }

    private fun openTeam() {
        tap("open_menu")
        tap("menu_team")
    }

    /**
     * Marks the active network as Wi-Fi; without this the team screen refuses to host, as the
     * first test checks.
     */
    private fun wifiOn() {
        val manager = rule.activity.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    }

    /**
     * Enables the shadow adapter and grants the runtime Bluetooth permissions the Bluetooth flows
     * ask for.
     */
    private fun bluetoothOn() {
        shadowOf(adapter).setEnabled(true)
        shadowOf(rule.activity.application).grantPermissions(
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE,
        )
    }

    /** Taps scan, checks the scanner was started, and hands it back [resultCode] with [text]. */
    private fun scan(text: String?, resultCode: Int = Activity.RESULT_OK) {
        tap("scan_to_play")
        // The scanner must have been launched for a result as PortraitCaptureActivity; its result
        // is then delivered as if it had returned.
        val started = shadowOf(rule.activity).peekNextStartedActivityForResult()
        assertEquals(PortraitCaptureActivity::class.java.name, started.intent.component?.className)
        // A null text sends no data intent; otherwise the scanned string travels in the
        // Intents.Scan.RESULT extra.
        shadowOf(rule.activity).receiveResult(started.intent, resultCode, text?.let { Intent().putExtra(Intents.Scan.RESULT, it) })
        rule.waitForIdle()
    }

    /** Bluetooth on, the camera allowed, and an invite scanned that finds its host by the name "Host Phone". */
    private fun scanBluetoothInvite() {
        bluetoothOn()
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA)
        openTeam()
        // The invite gives a Bluetooth name but no address, so joining has to find the host
        // through discovery.
        scan(TeamInviteCodec.encode("team-host", "HOST1234", bluetoothName = "Host Phone", transport = com.pellavel.chess.domain.TeamInviteTransport.BLUETOOTH))
    }

    /** The other phone: reads the app's newline-delimited JSON on its own thread and writes back. */
    private inner class Peer(input: InputStream, private val output: OutputStream) {
        /**
         * A thread-safe list, because the reader thread appends to it while the test thread
         * searches it.
         */
        val received = CopyOnWriteArrayList<JSONObject>()

        init {
            // Each line is one JSON object; runCatching ends the thread quietly when the stream
            // closes, and as a daemon thread it cannot keep the JVM running.
            thread(isDaemon = true) { runCatching { input.bufferedReader().forEachLine { received += JSONObject(it) } } }
        }

        fun send(type: String, vararg fields: Pair<String, Any>) {
            val message = JSONObject().put("type", type)
            fields.forEach { (key, value) -> message.put(key, value) }
            // The trailing newline ends the message for the line-based reader on the other side,
            // and flush sends it at once.
            output.write("$message\n".toByteArray())
            output.flush()
        }

        /**
         * Returns the first matching message received so far, even one returned before, so callers
         * match on ids or move text to skip older messages of the same type.
         */
        fun await(type: String, match: (JSONObject) -> Boolean = { true }): JSONObject {
            var found: JSONObject? = null
            // waitFor idles the main looper between checks, so the app can send while the test
            // waits, and fails after 20 s.
            waitFor {
                found = received.firstOrNull { it.optString("type") == type && match(it) }
                found != null
            }
            return found!!
        }
    }

    private fun pairingTitle(text: String) = rule.onNodeWithTag("pairing_title").performScrollTo().assertTextEquals(text)

    /**
     * Labels read as the prefix, a middle dot, then the name.
     */
    private fun label(tag: String, prefix: String, name: String) =
        rule.onNodeWithTag(tag).performScrollTo().assertTextEquals("$prefix · $name")

    /** The app hosts: the peer says hello, both boards get ready, white's move and black's reply travel. */
    private fun pairAsHost(peer: Peer): String {
        // The team must already exist; its id and invite code make the peer's hello one that the
        // app accepts.
        val team = viewModel.team!!
        // As host the app speaks first, and the peer then introduces itself as Pat with member id
        // peer-1.
        peer.await("hello")
        peer.send("hello", "teamId" to team.id, "inviteCode" to team.inviteCode, "memberId" to "peer-1", "memberName" to "Pat")
        // The app starts a game against peer-1 and announces its own readiness; the challengeId
        // names the game in every later message.
        val gameId = peer.await("game_start") { it.optString("challengedId") == "peer-1" }.getString("challengeId")
        peer.await("game_ready") { it.optString("challengeId") == gameId }
        // Until the peer's game_ready arrives, the card shows the app waiting for the peer.
        pairingTitle(strings.waitingPeerTitle)
        peer.send("game_ready", "challengeId" to gameId)
        waitFor { viewModel.directPairingState == DirectPairingState.Ready }
        rule.onNodeWithTag("pairing_card").assertDoesNotExist()
        // The app plays white here: its e2e4 goes out, and the peer's e7e5 brings the count to 2.
        move("e2e4")
        peer.await("move") { it.optString("uci") == "e2e4" && it.optString("challengeId") == gameId }
        peer.send("move", "challengeId" to gameId, "uci" to "e7e5")
        waitFor { viewModel.chess.moveCount == 2 }
        // The face-to-face team keeps its blank name, so the board shows no team label for it.
        rule.onNodeWithTag("team_label").assertDoesNotExist()
        label("opponent_label", strings.opponentLabel, "Pat")
        return gameId
    }

    /** The app joins: the peer hosts as white, both boards get ready, white's move and the reply travel. */
    private fun pairAsJoiner(peer: Peer) {
        // As joiner the app sends hello first, carrying its local member id.
        val hello = peer.await("hello")
        assertEquals(viewModel.localMemberId, hello.getString("memberId"))
        pairingTitle(strings.pairingConnectingTitle)
        peer.send("hello", "teamId" to "team-host", "inviteCode" to "HOST1234", "memberId" to "host-1", "memberName" to "Hana")
        // The peer's hello as host Hana moves the state from connecting to Connected.
        waitFor { viewModel.directPairingState == DirectPairingState.Connected }
        pairingTitle(strings.pairingConnectedTitle)
        // The peer starts game g1 as the challenger, which gives the peer white and the app black.
        peer.send(
            "game_start", "challengeId" to "g1", "challengerId" to "host-1", "challengerName" to "Hana",
            "challengedId" to viewModel.localMemberId, "challengedName" to "Me",
        )
        peer.await("game_ready") { it.optString("challengeId") == "g1" }
        pairingTitle(strings.waitingPeerTitle)
        move("e2e4")
        // Before the peer is ready, and with white to move, tapping e2e4 changes nothing.
        assertEquals(0, viewModel.chess.moveCount)
        // After the peer's ready and its e2e4, the board has one move and the pairing is Ready.
        peer.send("game_ready", "challengeId" to "g1")
        peer.send("move", "challengeId" to "g1", "uci" to "e2e4")
        waitFor { viewModel.chess.moveCount == 1 }
        assertEquals(DirectPairingState.Ready, viewModel.directPairingState)
        // The app's reply as black is sent to the peer under g1.
        move("e7e5")
        peer.await("move") { it.optString("uci") == "e7e5" && it.optString("challengeId") == "g1" }
        label("opponent_label", strings.opponentLabel, "Hana")
        // Once the game is under way, the team mode's subtitle text is on screen.
        rule.onNodeWithText(strings.modeTeamSub).assertExists()
    }

    private fun hostOverWifi(block: (Peer, String) -> Unit) {
        wifiOn()
        tap("start_lan_host")
        // The invite payload carries the listening port, which the test reads from it.
        val invite = TeamInviteCodec.decode(viewModel.lanInvitePayload!!)!!
        rule.onNodeWithTag("wifi_port").performScrollTo().assertTextEquals(strings.port(invite.port!!))
        rule.onNodeWithTag("invite_qr").assertExists()
        Socket().use { socket ->
            socket.connect(InetSocketAddress("127.0.0.1", invite.port!!), 5_000)
            val peer = Peer(socket.getInputStream(), socket.getOutputStream())
            // block runs with the board at two moves and receives the game id.
            block(peer, pairAsHost(peer))
        }
    }

    @Test
    fun wifiHostRefusedWithoutWifiThenPlaysAndResumesTheGame() {
        openTeam()
        // Without Wi-Fi, a hint is shown and hosting is refused with a message and no invite.
        rule.onNodeWithTag("wifi_required_hint").assertExists()
        tap("start_lan_host")
        assertEquals(strings.wifiRequired, viewModel.teamMessage)
        assertNull(viewModel.lanInvitePayload)

        hostOverWifi { peer, gameId ->
            // Leaving the board for another mode keeps the unfinished team game in the team's list.
            // The chips scroll sideways inside the screen's column, so the column goes back to its top first.
            rule.onNodeWithTag("open_menu").performScrollTo()
            tap("mode_local_two_player")
            rule.onNodeWithTag("team_label").assertDoesNotExist()
            openTeam()
            // The unfinished game is kept with both moves, and it continues with its opponent
            // label and the same game id.
            val record = viewModel.ongoingTeamGames.single().record
            assertEquals(listOf("e2e4", "e7e5"), record.moves)
            tap("continue_${record.id}")
            assertEquals(2, viewModel.chess.moveCount)
            label("opponent_label", strings.opponentLabel, "Pat")
            move("g1f3")
            peer.await("move") { it.optString("uci") == "g1f3" && it.optString("challengeId") == gameId }
        }
    }

    @Test
    fun wifiJoinByScannedInvite() {
        wifiOn()
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA)
        // Port 0 picks a free port, with a backlog of 1 on loopback; the 10 s soTimeout makes
        // accept fail instead of hanging if the app never connects.
        ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { server ->
            server.soTimeout = 10_000
            openTeam()
            // The scanned invite points at this listening socket, so the app connects out to it.
            scan(TeamInviteCodec.encode("team-host", "HOST1234", host = "127.0.0.1", port = server.localPort))
            server.accept().use { socket -> pairAsJoiner(Peer(socket.getInputStream(), socket.getOutputStream())) }
        }
    }

    @Test
    fun bluetoothHostGetsDiscoverablePlaysAndWaitsAgainAfterHangUp() {
        // last is static and outlives a test, so it is reset before this test waits for it.
        RecordingServerSocket.last = null
        bluetoothOn()
        adapter.setName("Chess Phone")
        shadowOf(adapter).setAddress("11:22:33:44:55:66")
        openTeam()
        tap("start_bluetooth_host")
        rule.onNodeWithTag("bluetooth_name").performScrollTo().assertTextEquals(strings.bluetoothName("Chess Phone"))
        // The invite carries the adapter's address, which the test reads back from the payload.
        assertEquals("11:22:33:44:55:66", TeamInviteCodec.decode(viewModel.lanInvitePayload!!)!!.bluetoothAddress)
        rule.onNodeWithTag("discoverable_state").performScrollTo().assertTextEquals(strings.discoverableOff)

        tap("allow_discoverable")
        val request = shadowOf(rule.activity).peekNextStartedActivityForResult()
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, request.intent.action)
        shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE)
        // For the discoverable request, Android reports the granted duration in seconds as the
        // result code; the scan mode is set first so the state shown afterwards is on.
        shadowOf(rule.activity).receiveResult(request.intent, 300, null)
        rule.waitForIdle()
        rule.onNodeWithTag("discoverable_state").performScrollTo().assertTextEquals(strings.discoverableOn)

        // The test waits until the shadow has recorded the app's call to accept.
        waitFor { RecordingServerSocket.last != null }
        // deviceConnected hands the app a socket; the peer reads what the app writes
        // (outputStreamSink) and writes into what the app reads (inputStreamFeeder).
        val socket = RecordingServerSocket.last!!.deviceConnected(adapter.getRemoteDevice("AA:BB:CC:DD:EE:01"))
        val feeder = shadowOf(socket).inputStreamFeeder
        try {
            pairAsHost(Peer(shadowOf(socket).outputStreamSink, feeder))
        } finally {
            // Closing the feeder ends the app's input, which acts as the other phone hanging up.
            feeder.close()
        }
        waitFor { viewModel.directPairingState == DirectPairingState.Hosting }
        // After the hang-up the app hosts again, with its invite kept and no link open.
        assertTrue(viewModel.lanInvitePayload != null && !viewModel.lanConnected)
    }

    @Test
    fun bluetoothJoinFindsTheHostByNameFromTheScannedInvite() {
        scanBluetoothInvite()
        // Scanning the Bluetooth invite starts connecting at once, before any device has been
        // found.
        assertEquals(DirectPairingState.Connecting, viewModel.directPairingState)
        val other = adapter.getRemoteDevice("AA:BB:CC:DD:EE:02").also { shadowOf(it).setName("Other Phone") }
        val host = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01").also { shadowOf(it).setName("Host Phone") }
        // Of the two found devices, only Host Phone matches the invite's name.
        listOf(other, host).forEach { device ->
            rule.activity.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        }
        rule.activity.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        rule.waitForIdle()
        // The peer talks through the shadow streams of the host device's RFCOMM socket for this
        // service UUID.
        val socket = host.createRfcommSocketToServiceRecord(UUID.fromString("0d7f799e-5c37-48dc-9a4f-4bf4cc1f3ff8"))
        val feeder = shadowOf(socket).inputStreamFeeder
        try {
            pairAsJoiner(Peer(shadowOf(socket).outputStreamSink, feeder))
        } finally {
            feeder.close()
        }
    }

    @Test
    fun bluetoothJoinWhoseHostIsNotFoundEndsThePairing() {
        scanBluetoothInvite()
        // Discovery ends without any ACTION_FOUND, so no device matches the invite.
        rule.activity.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        rule.waitForIdle()
        // The literal message names the host the invite asked for.
        rule.onNodeWithTag("team_message").performScrollTo().assertTextEquals("未找到蓝牙主机“Host Phone”，请确认主机已开启并设为可发现")
        assertEquals(DirectPairingState.Idle, viewModel.directPairingState)
        rule.onNodeWithTag("pairing_card").assertDoesNotExist()
        // The column is scrolled back to its top so the mode chip can be reached, and leaving for
        // another mode still works.
        rule.onNodeWithTag("open_menu").performScrollTo()
        tap("mode_local_two_player")
        assertEquals(ChessGameMode.LOCAL_TWO_PLAYER, viewModel.gameMode)
    }

    @Test
    fun challengesAreDeclinedAndAcceptedOverTheLinkBothWays() {
        // hostOverWifi taps start_lan_host, which is on the team screen opened here.
        openTeam()
        hostOverWifi { peer, _ ->
            val me = viewModel.localMemberId
            val teamId = viewModel.team!!.id
            // Sends a challenge from the peer to the app in the current team, with a fixed
            // createdAt.
            fun challenge(id: String) = peer.send(
                "challenge", "id" to id, "teamId" to teamId, "challengerId" to "peer-1", "challengerName" to "Pat",
                "challengedId" to me, "challengedName" to "Me", "createdAt" to 1L,
            )
            openTeam()
            challenge("c1")
            // The incoming challenge must appear in the team's list before its buttons are tapped.
            waitFor { viewModel.team!!.challenges.any { it.id == "c1" } }
            tap("decline_c1")
            // Declining answers with accepted false and removes the challenge's buttons.
            peer.await("challenge_response") { it.optString("challengeId") == "c1" && !it.getBoolean("accepted") }
            rule.onNodeWithTag("accept_c1").assertDoesNotExist()

            challenge("c2")
            waitFor { viewModel.team!!.challenges.any { it.id == "c2" } }
            tap("accept_c2")
            peer.await("challenge_response") { it.optString("challengeId") == "c2" && it.getBoolean("accepted") }
            // Accepting opens a fresh board on which the challenger (the peer) plays white.
            assertEquals(0, viewModel.chess.moveCount)
            peer.send("move", "challengeId" to "c2", "uci" to "d2d4")
            waitFor { viewModel.chess.moveCount == 1 }

            // The app challenges the peer: a decline is reported, an acceptance starts a game with the app as white.
            openTeam()
            tap("challenge_peer-1")
            // The app's challenge carries its own member id as challengerId, and its id is needed
            // for the response.
            val first = peer.await("challenge") { it.optString("challengerId") == me }.getString("id")
            peer.send("challenge_response", "challengeId" to first, "accepted" to false)
            // A refusal is reported through this literal team message.
            waitFor { viewModel.teamMessage == "对方暂时无法应战" }
            tap("challenge_peer-1")
            // The second challenge must have a new id, so the earlier challenge is not matched
            // again.
            val second = peer.await("challenge") { it.optString("challengerId") == me && it.getString("id") != first }.getString("id")
            peer.send("challenge_response", "challengeId" to second, "accepted" to true)
            // The d2d4 board had one move, so a count of 0 shows that the accepted challenge
            // opened a new board.
            waitFor { viewModel.chess.moveCount == 0 }
            // Back leaves the team screen for the board, where the app plays white with c2c4.
            tap("top_bar_back")
            move("c2c4")
            peer.await("move") { it.optString("uci") == "c2c4" && it.optString("challengeId") == second }
        }
    }

    @Test
    fun leavingTheFaceToFaceTeamAllowsStartingItAgain() {
        openTeam()
        val left = viewModel.team!!
        tap("leave_team")
        // confirm_leave is the node that the overridden tap clicks without scrolling.
        tap("confirm_leave")
        assertNull(viewModel.team)
        assertTrue(viewModel.teams.isEmpty())
        // The message is a literal prefix followed by the name of the team that was left.
        rule.onNodeWithTag("team_message").assertTextEquals("已退出面对面下棋：${left.name}")
        tap("create_team")
        // A new face-to-face team with a new id can be created, and after that creating another is
        // not allowed.
        assertTrue(viewModel.team!!.id != left.id)
        assertTrue(!viewModel.canCreateFaceToFaceTeam)
    }

    @Test
    fun scanNeedsTheCameraAndTheScannersCloseButtonJoinsNothing() {
        openTeam()
        tap("scan_to_play")
        // Without the camera permission, scanning first asks for it; a denial leaves a team
        // message containing this literal text.
        val request = shadowOf(rule.activity).lastRequestedPermission
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions.single())
        @Suppress("DEPRECATION")
        rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        rule.waitForIdle()
        val refused = viewModel.teamMessage
        assertTrue(refused!!.contains("相机"))

        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA)
        tap("scan_to_play")
        val started = shadowOf(rule.activity).peekNextStartedActivityForResult()
        // The scanner is built from the launched intent so that its own close button can be
        // clicked.
        val scanner = Robolectric.buildActivity(PortraitCaptureActivity::class.java, started.intent).setup().get()
        val found = ArrayList<View>()
        // The close button is found by this literal content description.
        scanner.window.decorView.findViewsWithText(found, "关闭扫码", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        found.single().performClick()
        assertTrue(scanner.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).resultCode)
        // Forwarding the cancelled result joins nothing and leaves the earlier message unchanged.
        shadowOf(rule.activity).receiveResult(started.intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
        rule.waitForIdle()
        assertEquals(DirectPairingState.Idle, viewModel.directPairingState)
        assertEquals(refused, viewModel.teamMessage)
    }
}

/** Records the server socket the app accepts on, so the test can connect a device to it. */
@Implements(BluetoothServerSocket::class)
class RecordingServerSocket : ShadowBluetoothServerSocket() {
    /**
     * Stores this socket before delegating, since super.accept can wait for a device while the
     * test needs to see the socket.
     */
    @Implementation
    override fun accept(timeout: Int): BluetoothSocket {
        last = this
        return super.accept(timeout)
    }

    companion object {
        /**
         * Volatile because the thread calling accept writes it while the test thread polls it.
         */
        @Volatile
        var last: RecordingServerSocket? = null
    }
}
