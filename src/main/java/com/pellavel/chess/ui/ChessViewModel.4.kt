package com.pellavel.chess.ui

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pellavel.chess.domain.ChessTeam
import com.pellavel.chess.domain.TeamChallenge
import com.pellavel.chess.domain.TeamChallengeStatus
import com.pellavel.chess.domain.TeamInviteCodec
import com.pellavel.chess.domain.TeamInviteTransport
import com.pellavel.chess.domain.TeamMember
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.UUID

class ChessViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * These must be assigned before any method below runs; reading a lateinit field earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var teamRepository: TeamRepository
    private lateinit var lanTransport: LanChessTransport
    private lateinit var bluetoothTransport: BluetoothChessTransport

    /**
     * True only while this device runs a LAN or Bluetooth host; set in startDirectHost and cleared
     * there if the host fails to start.
     */
    private var directHost = false
    private var connectedPeerId: String? = null

    fun reportTeamScanUnavailable() {
        teamMessage = "扫码需要相机权限，请在系统设置中允许本应用使用相机后重试"
    }

    fun startLanHost() {
        // The cached flag is refreshed first, so a Wi‑Fi change since the last check is seen
        // before the host starts.
        refreshWifiConnected()
        if (!wifiConnected) {
            teamMessage = t.wifiRequired
            return
        }
        startDirectHost(TeamInviteTransport.LAN)
    }

    fun refreshWifiConnected() {
        wifiConnected = isWifiTransportConnected()
    }

    /**
     * Returns false when the service, active network or its capabilities are missing; only a Wi‑Fi
     * transport counts, so cellular or Ethernet do not.
     */
    private fun isWifiTransportConnected(): Boolean {
        val manager = getApplication<Application>()
            .getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        val network = manager.activeNetwork ?: return false
        val capabilities = manager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }

    fun startBluetoothHost() {
        startDirectHost(TeamInviteTransport.BLUETOOTH)
    }

    fun refreshBluetoothHostInvite() {
        if (directTransport != TeamInviteTransport.BLUETOOTH || lanInvitePayload == null) return
        refreshBluetoothDiscoverableState()
        val team = team ?: return
        val refreshed = bluetoothTransport.refreshServerInvite(team.id, team.inviteCode) ?: return
        // Only a changed payload is stored and announced, so repeated refreshes with the same name
        // leave the QR code and message alone.
        if (refreshed != lanInvitePayload) {
            lanInvitePayload = refreshed
            teamMessage = "蓝牙名称已更新，二维码已自动刷新"
        }
    }

    fun connectBluetoothDevice(address: String, teamId: String? = null, inviteCode: String? = null) {
        val team = team ?: run {
            teamMessage = "请先创建或加入一个团队"
            return
        }
        if (teamServerUrl != null) {
            teamMessage = "服务器团队不需要蓝牙连接"
            return
        }
        // The member's display name is sent to the peer; "本机棋手" stands in when the local id is not
        // among the team members.
        val localMember = team.members.find { it.id == localMemberId }?.displayName ?: "本机棋手"
        stopDirectTransport()
        directTransport = TeamInviteTransport.BLUETOOTH
        beginDirectPairing()
        bluetoothTransport.connect(
            address = address,
            teamId = teamId.takeIf { !it.isNullOrBlank() } ?: team.id,
            inviteCode = inviteCode.takeIf { !it.isNullOrBlank() } ?: team.inviteCode,
            localMemberId = localMemberId,
            localName = localMember,
        )
    }

    fun connectBluetoothHostName(name: String, teamId: String? = null, inviteCode: String? = null) {
        val team = team ?: run {
            teamMessage = "请先创建或加入一个团队"
            return
        }
        if (teamServerUrl != null) {
            teamMessage = "服务器团队不需要蓝牙连接"
            return
        }
        val localMember = team.members.find { it.id == localMemberId }?.displayName ?: "本机棋手"
        stopDirectTransport()
        directTransport = TeamInviteTransport.BLUETOOTH
        beginDirectPairing()
        bluetoothTransport.connectByName(
            name = name,
            teamId = teamId.takeIf { !it.isNullOrBlank() } ?: team.id,
            inviteCode = inviteCode.takeIf { !it.isNullOrBlank() } ?: team.inviteCode,
            localMemberId = localMemberId,
            localName = localMember,
        )
    }

    fun stopBluetoothHost() {
        stopDirectTransport()
        teamMessage = "已关闭蓝牙主机"
    }

    fun stopLanHost() {
        stopDirectTransport()
        teamMessage = "已关闭局域网主机"
    }

    fun reportBluetoothPermissionDenied() {
        teamMessage = "需要蓝牙权限才能直连，请在系统设置中允许后重试"
    }

    fun reportBluetoothDiscoverableGranted() {
        bluetoothDiscoverable = true
        if (directTransport == TeamInviteTransport.BLUETOOTH && lanInvitePayload != null) {
            teamMessage = "本机已允许被附近发现，请让棋友扫描二维码"
        }
    }

    fun reportBluetoothDiscoverableCancelled() {
        refreshBluetoothDiscoverableState()
        if (directTransport == TeamInviteTransport.BLUETOOTH && lanInvitePayload != null && !bluetoothDiscoverable) {
            teamMessage = "本机尚未允许被附近发现。请点「允许被附近发现」，否则对方可能找不到这台手机。"
        }
    }

    /**
     * Stays false whenever this device is not hosting over Bluetooth with a live invite, whatever
     * the adapter itself reports.
     */
    private fun refreshBluetoothDiscoverableState() {
        bluetoothDiscoverable = directTransport == TeamInviteTransport.BLUETOOTH &&
            lanInvitePayload != null &&
            bluetoothTransport.isDiscoverable()
    }

    private fun startDirectHost(transport: TeamInviteTransport) {
        val team = team ?: run {
            teamMessage = "请先创建或加入一个团队"
            return
        }
        if (teamServerUrl != null) {
            teamMessage = "服务器团队不支持本地直连"
            return
        }
        val localMember = team.members.find { it.id == localMemberId }?.displayName ?: "本机棋手"
        // Any previous LAN or Bluetooth session is torn down before the host state below is reset,
        // so a stale connection never keeps the new host flags.
        stopDirectTransport()
        directHost = true
        directTransport = transport
        lanConnected = false
        connectedPeerId = null
        directPairingState = DirectPairingState.Hosting
        // Cleared here so the check after startServer can tell whether anything set its own
        // message during that call; a generic failure text only fills an empty slot.
        teamMessage = null

        val invite = when (transport) {
            TeamInviteTransport.LAN -> lanTransport.startServer(
                teamId = team.id,
                inviteCode = team.inviteCode,
                memberId = localMemberId,
                name = localMember,
            )
            TeamInviteTransport.BLUETOOTH -> bluetoothTransport.startServer(
                teamId = team.id,
                inviteCode = team.inviteCode,
                memberId = localMemberId,
                name = localMember,
            )
        }
        // A null invite means the server did not start: every host field set above is rolled back
        // so the UI goes back to Idle with no QR payload.
        if (invite == null) {
            directHost = false
            directTransport = null
            lanInvitePayload = null
            directPairingState = DirectPairingState.Idle
            if (teamMessage.isNullOrBlank()) {
                teamMessage = when (transport) {
                    TeamInviteTransport.LAN -> "无法开启局域网主机，请确认已连接 Wi‑Fi"
                    TeamInviteTransport.BLUETOOTH -> "无法开启蓝牙主机，请确认已打开蓝牙权限"
                }
            }
            return
        }
        lanInvitePayload = invite
        if (transport == TeamInviteTransport.BLUETOOTH) {
            refreshBluetoothDiscoverableState()
        } else {
            bluetoothDiscoverable = false
        }
        val bluetoothName = if (transport == TeamInviteTransport.BLUETOOTH) {
            // The advertised name is read back from the invite just built; if it is missing or
            // blank, the message below falls back to the text without a name.
            TeamInviteCodec.decode(invite)?.bluetoothName
        } else {
            null
        }
        teamMessage = when (transport) {
            TeamInviteTransport.LAN -> "已开启局域网主机，请让棋友扫描二维码；扫码后即建立连接并进入下棋页面"
            TeamInviteTransport.BLUETOOTH -> if (!bluetoothName.isNullOrBlank()) {
                "已开启蓝牙主机 $bluetoothName，请让棋友扫码；扫码后即建立连接并进入下棋页面"
            } else {
                "已开启蓝牙主机，请让棋友扫描二维码；扫码后即建立连接并进入下棋页面"
            }
        }
    }

    /**
     * Returns silently when there is no team or either member id is unknown. Server teams take the
     * server path; otherwise the challenge is always saved locally first and is sent to the peer
     * only while a direct link is up.
     */
    fun challengeMember(memberId: String, onGameStarted: () -> Unit = {}) {
        val team = team ?: return
        val localMember = team.members.find { it.id == localMemberId } ?: return
        val challenged = team.members.find { it.id == memberId } ?: return
        val serverSynced = teamServerUrl
        if (serverSynced != null) {
            challengeServerMember(team, localMember, challenged, serverSynced, onGameStarted)
            return
        }
        val challenge = TeamChallenge(
            id = UUID.randomUUID().toString(),
            teamId = team.id,
            challengerId = localMember.id,
            challengerName = localMember.displayName,
            challengedId = challenged.id,
            challengedName = challenged.displayName,
            createdAt = System.currentTimeMillis(),
        )
        teamRepository.addChallenge(challenge)
        refreshTeam()
        if (lanConnected) {
            sendDirect(
                JSONObject().apply {
                    put("type", "challenge")
                    put("id", challenge.id)
                    put("teamId", challenge.teamId)
                    put("challengerId", challenge.challengerId)
                    put("challengerName", challenge.challengerName)
                    put("challengedId", challenge.challengedId)
                    put("challengedName", challenge.challengedName)
                    put("createdAt", challenge.createdAt)
                },
            )
            teamMessage = "挑战已发送给 ${challenged.displayName}"
        } else {
            // Without a direct link the peer is not notified; the challenge exists only in the
            // local repository.
            teamMessage = "挑战已记录；连接蓝牙或局域网后才能通知对方"
        }
    }

    private fun challengeServerMember(
        team: ChessTeam,
        localMember: TeamMember,
        challenged: TeamMember,
        serverUrl: String,
        onGameStarted: () -> Unit,
    ) {
        // With no stored session for this server nothing is sent, and the user is asked to rejoin
        // by scanning again.
        val session = teamRepository.loadServerSession(serverUrl) ?: run {
            teamMessage = "服务器会话已失效，请重新扫码加入团队"
            return
        }
        // The progress message is shown before the coroutine starts; the launched call is handed
        // this view model to report its result.
        teamMessage = "正在创建服务器对局…"
        viewModelScope.launch {
            runServerChallenge(serverUrl, session, team, challenged, localMember, this@ChessViewModel, onGameStarted)
        }
    }

    fun acceptChallenge(challenge: TeamChallenge, onGameStarted: () -> Unit = {}) {
        // Only pending challenges can be answered, so a repeated accept or decline on the same
        // challenge does nothing.
        if (challenge.status != TeamChallengeStatus.PENDING) return
        val serverSynced = teamServerUrl
        if (serverSynced != null) {
            respondToServerChallenge(challenge, serverSynced, accept = true, onGameStarted = onGameStarted)
            return
        }
        val accepted = challenge.copy(status = TeamChallengeStatus.ACCEPTED)
        teamRepository.updateChallenge(accepted)
        refreshTeam()
        if (lanConnected) {
            sendDirect(
                JSONObject().apply {
                    put("type", "challenge_response")
                    put("challengeId", challenge.id)
                    put("accepted", true)
                },
            )
        }
        // The game is set up before the caller's callback runs, so the navigation it triggers
        // lands on a ready board.
        startTeamChallenge(accepted)
        onGameStarted()
    }

    fun declineChallenge(challenge: TeamChallenge) {
        if (challenge.status != TeamChallengeStatus.PENDING) return
        val serverSynced = teamServerUrl
        if (serverSynced != null) {
            respondToServerChallenge(challenge, serverSynced, accept = false)
            return
        }
        val declined = challenge.copy(status = TeamChallengeStatus.DECLINED)
        teamRepository.updateChallenge(declined)
        refreshTeam()
        if (lanConnected) {
            sendDirect(
                JSONObject().apply {
                    put("type", "challenge_response")
                    put("challengeId", challenge.id)
                    put("accepted", false)
                },
            )
        }
    }

    private fun respondToServerChallenge(
        challenge: TeamChallenge,
        serverUrl: String,
        accept: Boolean,
        onGameStarted: () -> Unit = {},
    ) {
        val session = teamRepository.loadServerSession(serverUrl) ?: run {
            teamMessage = "服务器会话已失效，请重新扫码加入团队"
            return
        }
        teamMessage = if (accept) "正在接受挑战…" else "正在拒绝挑战…"
        viewModelScope.launch {
            runServerResponse(serverUrl, session, challenge, accept, this@ChessViewModel, onGameStarted)
        }
    }
}
