package com.pellavel.chess.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pellavel.chess.domain.ChessGame
import com.pellavel.chess.domain.ChessTeam
import com.pellavel.chess.domain.TeamChallenge
import com.pellavel.chess.domain.TeamChallengeStatus
import com.pellavel.chess.domain.TeamMember
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

class ChessViewModel(application: Application) : AndroidViewModel(application) {
    private val teamRepository = TeamRepository(application.applicationContext)

    private var activeChallengeId: String? = null
    private var connectedPeerId: String? = null
    private var directGameId: String? = null
    private var directHost = false
    private var directPeerReady = false
    private var serverMoveJob: Job? = null
    private var chess = ChessGame()

    private val rememberServerGameThenComparator = compareByDescending<TeamServerGame> { it.endedAt == null }
        .thenByDescending { it.createdAt }

    private fun rememberServerGame(game: TeamServerGame) {
        serverTeamGames = (serverTeamGames.filterNot { it.id == game.id } + game)
            .sortedWith(rememberServerGameThenComparator)
    }

    private fun cacheServerGameChallenge(game: TeamServerGame, snapshot: TeamServerSnapshot? = null) {
        val current = team ?: return
        val serverChallenge = snapshot?.challenges?.firstOrNull { it.gameId == game.id }?.let { toLocalChallenge(it) }
        val local = serverChallenge
            ?: current.challenges.firstOrNull { it.serverGameId == game.id }
            ?: current.challenges.firstOrNull { it.challengerId == game.whiteId && it.challengedId == game.blackId }
            ?: fallbackChallenge(game)
        val updated = local.copy(
            status = TeamChallengeStatus.ACCEPTED,
            serverGameId = game.id,
        )
        if (updated == local && current.challenges.any { it.id == updated.id }) return
        teamRepository.addChallenge(updated)
        refreshTeam()
    }

    private fun toLocalChallenge(challenge: TeamServerChallenge): TeamChallenge {
        val current = team
        val existing = current?.challenges?.firstOrNull { it.id == challenge.id }

        fun memberName(id: String, fallback: String): String =
            current?.members?.firstOrNull { it.id == id }?.displayName?.takeIf { it.isNotBlank() } ?: fallback

        return TeamChallenge(
            id = challenge.id,
            teamId = challenge.teamId,
            challengerId = challenge.challengerId,
            challengerName = memberName(challenge.challengerId, "挑战者"),
            challengedId = challenge.challengedId,
            challengedName = memberName(challenge.challengedId, "棋友"),
            createdAt = challenge.createdAt,
            status = when (challenge.status) {
                "accepted" -> TeamChallengeStatus.ACCEPTED
                "declined" -> TeamChallengeStatus.DECLINED
                else -> TeamChallengeStatus.PENDING
            },
            recordId = existing?.recordId,
            serverGameId = challenge.gameId,
        )
    }

    private fun fallbackChallenge(game: TeamServerGame): TeamChallenge = TeamChallenge(
        id = "server-game-${game.id}",
        teamId = game.teamId,
        challengerId = game.whiteId,
        challengerName = game.whiteName,
        challengedId = game.blackId,
        challengedName = game.blackName,
        createdAt = System.currentTimeMillis(),
        status = TeamChallengeStatus.ACCEPTED,
        serverGameId = game.id,
    )

    private fun rematchServerBotGame() {
        if (serverBotRematchInProgress) return
        val current = team ?: run {
            teamMessage = "团队信息不可用，无法重新开始机器人对局"
            return
        }
        val human = current.members.firstOrNull { it.id == localMemberId }
        val bot = current.members.firstOrNull { it.isBot || it.id == "bot_stockfish" }
        val baseUrl = teamServerUrl
        val auth = baseUrl?.let { teamRepository.loadServerSession(it) }
        if (human == null || bot == null || baseUrl == null || auth == null) {
            teamMessage = "服务器会话已失效，请重新扫码加入团队"
            return
        }

        cancelBot()
        serverMoveJob?.cancel()
        saveCurrentGame()
        serverBotRematchInProgress = true
        teamMessage = "正在重新开始与 ${bot.displayName} 的对局…"

        viewModelScope.launch {
            val gameId = nextLocalEntityId("server-game")
            val result = serverTeamClient.upsertGame(
                baseUrl = baseUrl,
                auth = auth,
                payload = TeamServerGamePayload(
                    id = gameId,
                    teamId = current.id,
                    whiteId = human.id,
                    blackId = bot.id,
                    status = "active",
                    createdAt = System.currentTimeMillis(),
                ),
            )

            result.onSuccess { game ->
                chess = ChessGame()
                selected = null
                legalMoves = emptyList()
                setMoveHistory(emptyList())
                userMoveCount = 0
                curatedLesson = null
                activeReviewEntry = null
                trainingReviewMode = TrainingReviewMode.Off
                activeTrainingEndgame = null
                botScore = 60
                botLevelName = "cloud-stockfish"
                analysisBusy = false
                rematchUsed = false
                botThinking = false
                activeRecord = null
                activeTeamId = current.id
                activeChallengeId = game.id
                activeChallengeFromServer = true
                humanSide = PieceTeam.WHITE
                serverGame = game
                rememberServerGame(game)
                cacheServerGameChallenge(game)
                teamMessage = "开始 ${human.displayName} vs ${bot.displayName}"
            }.onFailure { error ->
                teamMessage = error.message ?: "重新开始机器人对局失败"
            }

            serverBotRematchInProgress = false
        }
    }

    private suspend fun handleDirectMessage(message: JSONObject) {
        when (message.optString("type")) {
            "hello" -> {
                val current = team ?: return
                val sameTeam = message.optString("teamId") == current.id &&
                    message.optString("inviteCode") == current.inviteCode
                // Without a team server, any nearby peer on the direct transport is accepted.
                val canAcceptAnyNearby = teamServerUrl == null && directTransport != null
                if (!sameTeam && !canAcceptAnyNearby) return
                val remoteId = message.optString("memberId").ifBlank { "peer-${message.optString("teamId")}" }
                val remoteName = message.optString("memberName").ifBlank { "附近棋友" }
                connectedPeerId = remoteId
                lanConnected = true
                if (!directHost && directPairingState != DirectPairingState.Ready && directPairingState != DirectPairingState.WaitingPeer) {
                    directPairingState = DirectPairingState.Connected
                }
                teamMessage = "双方已连接，正在进入下棋页面"
                teamRepository.addOrUpdateMember(
                    TeamMember(
                        id = remoteId,
                        displayName = remoteName,
                        isLocal = true,
                    )
                )
                refreshTeam()
                sendDirect(
                    JSONObject().apply {
                        put("type", "team_snapshot")
                        put("teamId", current.id)
                        put("teamName", current.name)
                        put("inviteCode", current.inviteCode)
                        put("ownerId", current.ownerId)
                        put("memberId", localMemberId)
                        put("memberName", current.members.firstOrNull { it.id == localMemberId }?.displayName ?: "本机棋手")
                    }
                )
                if (directHost) {
                    startHostDirectGame(remoteId, remoteName)
                }
            }

            "team_snapshot" -> {
                val current = team ?: return
                if (message.optString("teamId") != current.id || message.optString("inviteCode") != current.inviteCode) return
                message.optString("memberId").takeIf { it.isNotBlank() }?.let { peerId ->
                    teamRepository.addOrUpdateMember(
                        TeamMember(
                            id = peerId,
                            displayName = message.optString("memberName").ifBlank { "团队棋友" },
                            isOwner = peerId == message.optString("ownerId"),
                            isLocal = true,
                        )
                    )
                }
                if (current.name == "棋友团队") {
                    teamRepository.save(current.copy(name = "面对面下棋"))
                }
                refreshTeam()
            }

            "challenge_response" -> {
                val current = team ?: return
                val challengeId = message.optString("challengeId")
                val challenge = current.challenges.firstOrNull { it.id == challengeId } ?: return
                if (message.optBoolean("accepted")) {
                    val accepted = challenge.copy(status = TeamChallengeStatus.ACCEPTED)
                    teamRepository.updateChallenge(accepted)
                    refreshTeam()
                    startTeamChallenge(accepted)
                } else {
                    teamRepository.updateChallenge(challenge.copy(status = TeamChallengeStatus.DECLINED))
                    refreshTeam()
                    teamMessage = "对方暂时无法应战"
                }
            }

            "game_start" -> {
                val current = team ?: return
                val challengeId = message.optString("challengeId").takeIf { it.isNotBlank() } ?: return
                val existingChallenge = current.challenges.firstOrNull { it.id == challengeId }
                val challenge = existingChallenge ?: TeamChallenge(
                    id = challengeId,
                    teamId = current.id,
                    challengerId = message.optString("challengerId"),
                    challengerName = message.optString("challengerName").ifBlank { "白方" },
                    challengedId = message.optString("challengedId"),
                    challengedName = message.optString("challengedName").ifBlank { "黑方" },
                    createdAt = System.currentTimeMillis(),
                    status = TeamChallengeStatus.ACCEPTED,
                )
                if (existingChallenge == null || existingChallenge.status != TeamChallengeStatus.ACCEPTED) {
                    teamRepository.addChallenge(challenge.copy(status = TeamChallengeStatus.ACCEPTED))
                    refreshTeam()
                }
                directGameId = challenge.id
                val challengeToStart = challenge.copy(status = TeamChallengeStatus.ACCEPTED)
                if (activeTeamId != current.id || activeChallengeId != challengeToStart.id || isFinishedStatus(chess.status)) {
                    startTeamChallenge(challengeToStart)
                }
                enterDirectGameBoard()
            }

            "game_ready" -> {
                val gameId = message.optString("challengeId")
                if (gameId.isNotBlank() && directGameId != null && gameId != directGameId) return
                directPeerReady = true
                if (directPairingState == DirectPairingState.WaitingPeer ||
                    directPairingState == DirectPairingState.Entering ||
                    directPairingState == DirectPairingState.Ready
                ) {
                    markDirectGameReady()
                }
            }

            "move" -> {
                applyRemoteMove(message)
            }

            "challenge" -> {
                val challenge = message.toChallenge() ?: return
                teamRepository.addChallenge(challenge)
                refreshTeam()
                teamMessage = "收到 ${challenge.challengerName} 的对局挑战"
            }
        }
    }

}
