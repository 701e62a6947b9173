package com.pellavel.chess.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pellavel.chess.domain.ChessGame
import com.pellavel.chess.domain.ChessGameMode
import com.pellavel.chess.domain.ChessGameRecord
import com.pellavel.chess.domain.ChessStatus
import com.pellavel.chess.domain.TeamInvite
import com.pellavel.chess.domain.TeamInviteCodec
import com.pellavel.chess.domain.TeamInviteTransport
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChessViewModel(application: Application) : AndroidViewModel(application) {
    private lateinit var chess: ChessGame
    private val recordedMoves = mutableListOf<String>()
    private var activeChallengeId: String? = null
    private var activeTeamWhiteName = ""
    private var activeTeamBlackName = ""
    private var currentRecordId = 0L
    private var currentRecordCreatedAt = 0L
    private var currentRecordFavorite = false
    private lateinit var teamRepository: TeamRepository
    private lateinit var lanTransport: LanChessTransport
    private var connectedPeerId: String? = null
    private var directHost = false

    fun currentGameRecord(): ChessGameRecord {
        // Copy the move list so later moves do not change a record that has already been returned.
        val moves = recordedMoves.toList()
        val status = chess.status
        // 只有已结束的对局才记录结果
        val result = status.takeIf {
            it == ChessStatus.PLAYER_WON ||
                it == ChessStatus.BOT_WON ||
                it == ChessStatus.WHITE_WON ||
                it == ChessStatus.BLACK_WON ||
                it == ChessStatus.DRAW
        }
        // An active team or team-battle mode both label the record as a team game, even if only
        // one of them holds.
        val modeName = if (activeTeamId == null && gameMode != ChessGameMode.TEAM_BATTLE) {
            if (gameMode == ChessGameMode.LOCAL_TWO_PLAYER) "本机双人" else "人机对战"
        } else {
            "团队对局"
        }
        val whiteName = if (activeTeamId != null) activeTeamWhiteName
            else if (gameMode.isTwoPlayer()) "白方" else "你"
        val blackName = if (activeTeamId != null) activeTeamBlackName
            else if (gameMode.isTwoPlayer()) "黑方" else "深蓝"
        return ChessGameRecord(
            id = currentRecordId,
            createdAt = currentRecordCreatedAt,
            difficulty = difficulty,
            moves = moves,
            result = result,
            gameMode = gameMode,
            modeName = modeName,
            whiteName = whiteName,
            blackName = blackName,
            favorite = currentRecordFavorite,
            teamId = activeTeamId,
            challengeId = activeChallengeId,
        )
    }

    fun createTeam(name: String = "", transport: TeamInviteTransport = TeamInviteTransport.LAN) {
        if (!teamRepository.canCreateFaceToFaceTeam()) {
            teamMessage = "每个用户只能创建一个面对面下棋团队，退出后可以重新建立"
            return
        }
        // Any existing LAN or Bluetooth link is stopped before a new host starts.
        stopDirectTransport()
        team = teamRepository.create(name, displayName)
        refreshTeam()
        startDirectHost(transport)
    }

    fun selectTeam(teamId: String) {
        // Choosing the current team again is a no-op and keeps its transport running.
        if (team?.id == teamId) return
        // Save the game before the team changes so it is recorded under the team it was played in.
        saveCurrentGame()
        stopDirectTransport()
        clearActiveTeamGame()
        serverTeamGames = emptyList()
        val selected = teamRepository.selectTeam(teamId) ?: return
        refreshTeam()
        startServerEventSync()
        teamMessage = "已切换到团队：${selected.name}"
    }

    fun updateDisplayName(value: String) {
        displayName = teamRepository.saveDisplayName(value)
        refreshTeam()
        teamMessage = "昵称已保存：$displayName"
    }

    fun leaveTeam(onCompleted: () -> Unit = {}) {
        val current = team
        if (current == null) {
            teamMessage = "当前没有加入团队"
            return
        }
        val serverUrl = teamServerUrl
        if (serverUrl == null) {
            // 没有服务器的面对面团队直接在本地删除
            saveCurrentGame()
            stopDirectTransport()
            clearActiveTeamGame()
            serverTeamGames = emptyList()
            teamRepository.removeTeam(current.id)
            refreshTeam()
            teamMessage = "已退出面对面下棋：${current.name}"
            onCompleted()
            return
        }
        val self = current.members.firstOrNull { it.id == localMemberId }
        // Either the team's ownerId or the member's own owner flag is enough to block leaving.
        if (current.ownerId == localMemberId || self?.isOwner == true) {
            teamMessage = "团队创建者不能直接离开团队"
            return
        }
        val session = teamRepository.loadServerSession(serverUrl) ?: run {
            teamMessage = "服务器会话已失效，暂时无法离开团队"
            return
        }
        teamMessage = "正在离开团队…"
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    val client = TeamServerClient(serverUrl, this@ChessViewModel)
                    client.leaveTeam(current, session)
                }
                // Local data is removed only after the server accepted the leave, so a failed
                // request keeps the team on this device.
                withContext(Dispatchers.IO) {
                    teamRepository.removeTeam(current.id)
                }
                stopDirectTransport()
                clearActiveTeamGame()
                serverTeamGames = emptyList()
                refreshTeam()
                teamMessage = "已退出服务器团队：${current.name}"
                onCompleted()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Only show the error while the coroutine is still active, so a cancelled scope
                // does not update the message.
                if (isActive) {
                    teamMessage = error.message?.takeIf(String::isNotBlank) ?: "退出团队失败，请重试"
                }
            }
        }
    }

    fun joinTeam(rawInvite: String) {
        val invite = TeamInviteCodec.decode(rawInvite)
        if (invite == null) {
            teamMessage = "邀请码或二维码内容无效"
            return
        }
        val inviteServer = invite.server
        if (!inviteServer.isNullOrBlank()) {
            joinServerTeam(invite, inviteServer)
            return
        }
        if (invite.transport == TeamInviteTransport.BLUETOOTH) {
            val address = invite.bluetoothAddress
            val hostName = invite.bluetoothName
            if (address.isNullOrBlank() && hostName.isNullOrBlank()) {
                teamMessage = "二维码缺少蓝牙主机信息，请让主机重新开启蓝牙并扫描新的二维码"
                return
            }
            team = teamRepository.join(invite, displayName)
            refreshTeam()
            directHost = false
            beginDirectPairing()
            // A Bluetooth address is preferred; the host name is used only when the address is
            // blank.
            if (!address.isNullOrBlank()) {
                connectBluetoothDevice(address, invite.teamId, invite.inviteCode)
            } else {
                connectBluetoothHostName(hostName.orEmpty(), invite.teamId, invite.inviteCode)
            }
            return
        }
        val host = invite.host
        val port = invite.port
        // 只有邀请码时需要到已知服务器上查询
        if (host == null && port == null) {
            resolveServerInvite(invite)
            return
        }
        if (host == null || port == null) {
            teamMessage = "二维码内容无效"
            return
        }
        // Wi-Fi state is re-read here rather than trusting a cached value before opening the LAN
        // link.
        refreshWifiConnected()
        if (!wifiConnected) {
            teamMessage = t.wifiRequired
            return
        }
        stopDirectTransport()
        directHost = false
        team = teamRepository.join(invite, displayName)
        refreshTeam()
        directTransport = TeamInviteTransport.LAN
        beginDirectPairing()
        // Reset the connection flags before connecting so stale peer state is not shown while
        // pairing.
        lanConnected = false
        connectedPeerId = null
        val self = team?.members?.firstOrNull { it.id == localMemberId }
        lanTransport.connect(
            host = host,
            port = port,
            teamId = invite.teamId,
            inviteCode = invite.inviteCode,
            clientId = localMemberId,
            clientName = self?.displayName ?: "本机棋手",
        )
    }

    private fun resolveServerInvite(invite: TeamInvite) {
        val servers = teamRepository.knownServerUrls()
        if (servers.isEmpty()) {
            teamMessage = "找不到团队服务器，请扫描二维码或输入完整邀请链接"
            return
        }
        teamMessage = "正在查询邀请码对应的团队服务器…"
        viewModelScope.launch {
            try {
                val resolved = withContext(Dispatchers.IO) {
                    var lastError: Exception? = null
                    for (server in servers) {
                        try {
                            val client = TeamServerClient(server, this@ChessViewModel)
                            val found = client.resolveInvite(invite.teamId, invite.inviteCode)
                            // The first server that resolves the invite wins. A null result moves
                            // on to the next server.
                            if (found != null) return@withContext found
                        } catch (error: CancellationException) {
                            throw error
                        } catch (error: Exception) {
                            lastError = error
                        }
                    }
                    // If no server resolves it, the last recorded error is thrown. A generic error
                    // is thrown only when every server simply returned null.
                    throw lastError ?: IllegalStateException("未在已知服务器中找到该团队")
                }
                // 补全邀请信息后走正常加入流程
                joinServerTeam(resolved.invite, resolved.server)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (isActive) {
                    teamMessage = error.message?.takeIf(String::isNotBlank) ?: "查询邀请码失败"
                }
            }
        }
    }

    /**
     * 从团队服务器拉取当前团队的最新状态并保存到本地；失败时只提示，不清空已有数据。
     */
    fun refreshServerTeam() {
        val current = team ?: return
        val serverUrl = teamServerUrl ?: return
        val session = teamRepository.loadServerSession(serverUrl)
        // Without a stored session no request is made; the team is only marked as disconnected.
        if (session == null) {
            teamServerConnected = false
            return
        }
        viewModelScope.launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    val client = TeamServerClient(serverUrl, this@ChessViewModel)
                    client.syncTeam(current, session)
                }
                serverTeamGames = result.team.games
                teamRepository.saveServerTeam(result)
                refreshTeam()
                teamServerConnected = true
                // 同步成功后清除之前的连接或同步失败提示
                teamMessage?.let { message ->
                    if (
                        message.startsWith("无法连接团队服务器") ||
                        message.startsWith("团队信息同步失败") ||
                        message.startsWith("团队实时同步失败")
                    ) {
                        teamMessage = null
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (isActive) {
                    teamServerConnected = false
                    teamMessage = error.message?.takeIf(String::isNotBlank)
                        ?: "团队信息同步失败"
                }
            }
        }
    }

    private fun joinServerTeam(invite: TeamInvite, serverUrl: String) {
        teamMessage = "正在连接团队服务器…"
        viewModelScope.launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    val client = TeamServerClient(serverUrl, this@ChessViewModel)
                    client.join(invite, displayName)
                }
                // The server team is saved first; the direct link is stopped only after a
                // successful join, so a failed join leaves it running.
                val joined = teamRepository.saveServerTeam(result)
                stopDirectTransport()
                serverTeamGames = result.team.games
                team = joined
                startServerEventSync()
                teamServerConnected = true
                teamMessage = "已加入服务器团队：${joined.name}（${joined.members.size} 位成员）"
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (isActive) {
                    teamMessage = error.message?.takeIf(String::isNotBlank)
                        ?: "加入服务器团队失败，请重试"
                }
            }
        }
    }
}
