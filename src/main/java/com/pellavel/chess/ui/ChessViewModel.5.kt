package com.pellavel.chess.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.pellavel.chess.domain.ChessColor
import com.pellavel.chess.domain.ChessGame
import com.pellavel.chess.domain.ChessGameMode
import com.pellavel.chess.domain.ChessGameRecord
import com.pellavel.chess.domain.ChessStatus
import com.pellavel.chess.domain.TeamChallenge
import com.pellavel.chess.domain.TeamChallengeStatus
import java.util.UUID
import kotlinx.coroutines.Job
import org.json.JSONObject

class ChessViewModel(application: Application) :
    AndroidViewModel(application) {

    private lateinit var chess: ChessGame
    internal val teamRepository = TeamRepository()
    internal val recordedMoves = mutableListOf<String>()
    private var activeChallengeId: String? = null
    private var activeOnlineColor: ChessColor? = null
    private var activeTeamWhiteName: String? = null
    private var activeTeamBlackName: String? = null
    internal var activeServerGameId: String? = null
    private var activeServerBotGame = false
    private var serverMoveJob: Job? = null
    private var currentRecordId: Long = 0L
    private var currentRecordCreatedAt: Long = 0L
    private var currentRecordFavorite = false
    private var currentRecordDeleted = false
    internal var connectedPeerId: String? = null
    internal var directPeerReady = false
    private var directGameId: String? = null

    fun startTeamChallenge(challenge: TeamChallenge) {
        cancelBot()
        serverMoveJob?.cancel()
        // The outgoing game is saved before its state is replaced. After beginNewRecord, the fresh
        // game is saved again.
        saveCurrentGame()

        gameMode = ChessGameMode.TEAM_BATTLE
        chess = ChessGame(difficulty, gameMode)
        recordedMoves.clear()
        activeTeamId = challenge.teamId
        activeChallengeId = challenge.id
        activeTeamWhiteName = challenge.challengerName
        activeTeamBlackName = challenge.challengedName
        activeServerGameId = null
        activeServerBotGame = false
        // Over LAN the challenger plays white and the challenged member plays black.
        activeOnlineColor = if (lanConnected) {
            // This side is white when the local member issued the challenge, and black otherwise.
            if (challenge.challengerId == localMemberId) ChessColor.WHITE else ChessColor.BLACK
        } else {
            null
        }
        beginNewRecord()
        saveCurrentGame()
        clearAnalysis()
        revision++
    }

    internal fun startHostDirectGame(opponentId: String, opponentName: String) {
        val team = team ?: return
        val previousDirectGameId = directGameId
        // A finished direct game gives up its id, so the next host start gets a fresh id. An
        // unfinished one keeps its id, so starting again rejoins the same game.
        if (previousDirectGameId != null &&
            activeChallengeId == previousDirectGameId &&
            isFinishedStatus(chess.status)
        ) {
            directGameId = null
            clearActiveTeamGame()
        }
        val gameId = directGameId ?: "face-to-face-${UUID.randomUUID()}".also { directGameId = it }
        val localName = team.members.firstOrNull { it.id == localMemberId }?.displayName.orEmpty().ifBlank { "白方" }
        // The host sends game_start before starting locally and always takes white, as the
        // challenger.
        sendDirect(
            JSONObject()
                .put("type", "game_start")
                .put("challengeId", gameId)
                .put("challengerId", localMemberId)
                .put("challengerName", localName)
                .put("challengedId", opponentId)
                .put("challengedName", opponentName.ifBlank { "黑方" })
        )
        startDirectFaceToFaceGame(gameId, opponentId, opponentName)
    }

    private fun startDirectFaceToFaceGame(gameId: String, opponentId: String, opponentName: String) {
        val team = team ?: return
        // Re-entering the same unfinished game only refreshes the opponent's name and peer and
        // reopens the board. It does not reset the board or the recorded moves.
        if (activeTeamId == team.id && activeChallengeId == gameId && !isFinishedStatus(chess.status)) {
            // The placeholder name "对手" never replaces a known opponent name.
            if (opponentName.isNotBlank() && opponentName != "对手") {
                activeTeamBlackName = opponentName
            }
            if (opponentId.isNotBlank()) connectedPeerId = opponentId
            enterDirectGameBoard()
            return
        }
        val whiteName = team.members.firstOrNull { it.id == localMemberId }?.displayName.orEmpty().ifBlank { "白方" }
        val blackName = opponentName.ifBlank { "黑方" }
        val challenge = TeamChallenge(
            id = gameId,
            teamId = team.id,
            challengerId = localMemberId,
            challengerName = whiteName,
            challengedId = opponentId,
            challengedName = blackName,
            createdAt = System.currentTimeMillis(),
            status = TeamChallengeStatus.ACCEPTED
        )
        teamRepository.addChallenge(challenge)
        refreshTeam()
        directGameId = gameId
        startTeamChallenge(challenge)
        enterDirectGameBoard()
    }

    private fun beginDirectPairing() {
        directPeerReady = false
        directPairingState = DirectPairingState.Connecting
        teamMessage = "正在连接对手，进入棋局后会等待双方就绪"
    }

    private fun enterDirectGameBoard() {
        // The epoch only advances when entering from Idle/Connecting. Repeated calls while already
        // entering, waiting or ready reuse the current epoch.
        val wasAlreadyLoading = directPairingState == DirectPairingState.Entering ||
            directPairingState == DirectPairingState.WaitingPeer ||
            directPairingState == DirectPairingState.Ready
        // A Ready state is never moved back to Entering.
        if (directPairingState != DirectPairingState.Ready) {
            directPairingState = DirectPairingState.Entering
        }
        if (!wasAlreadyLoading) {
            directGameEpoch += 1
        }
        // game_ready is sent on every entry, even when already Ready, so a peer that arrives later
        // still receives it.
        sendDirect(
            JSONObject()
                .put("type", "game_ready")
                .put("challengeId", directGameId.orEmpty())
                .put("memberId", localMemberId)
        )
        // The peer's ready flag may have arrived before this side entered. In that case pairing
        // finishes at once.
        if (directPeerReady) {
            markDirectGameReady()
            return
        }
        if (directPairingState != DirectPairingState.Ready) {
            directPairingState = DirectPairingState.WaitingPeer
            teamMessage = "已进入下棋页面，等待对方就绪后再开始"
            revision++
        }
    }

    private fun markDirectGameReady() {
        directPairingState = DirectPairingState.Ready
        teamMessage = "双方已进入棋局，可以开始下棋"
        revision++
    }

    /**
     * Any status outside these five counts as a game still in progress.
     */
    private fun isFinishedStatus(status: ChessStatus): Boolean =
        status in setOf(
            ChessStatus.PLAYER_WON,
            ChessStatus.BOT_WON,
            ChessStatus.WHITE_WON,
            ChessStatus.BLACK_WON,
            ChessStatus.DRAW
        )

    fun resumeTeamGame(record: ChessGameRecord): Boolean {
        val team = team ?: return false
        // Only unfinished records of the current team resume here, and only when no team server is
        // configured.
        if (teamServerUrl != null || record.teamId != team.id || record.result != null) return false

        // Local two-player records are replayed as team battles, so the rebuilt game runs in
        // TEAM_BATTLE mode.
        val replayRecord = if (record.mode == ChessGameMode.LOCAL_TWO_PLAYER) {
            record.copy(mode = ChessGameMode.TEAM_BATTLE)
        } else {
            record
        }
        val nextGame = buildReplayGame(replayRecord, replayRecord.moves.size)
        // A move count different from the stored list means the replay did not reach the end of
        // the record. Resuming it would leave recordedMoves out of step with the board.
        if (nextGame.moveCount != record.moves.size) {
            teamMessage = "这局棋谱无法恢复，请稍后重试"
            return false
        }

        val challenge = team.challenges.firstOrNull { it.id == record.challengeId }

        // All checks that can fail run before this point, so a refused resume leaves the current
        // game untouched.
        cancelBot()
        serverMoveJob?.cancel()
        saveCurrentGame()

        gameMode = ChessGameMode.TEAM_BATTLE
        chess = nextGame
        recordedMoves.clear()
        recordedMoves += record.moves
        activeTeamId = record.teamId
        activeChallengeId = record.challengeId
        activeTeamWhiteName = record.whitePlayer
        activeTeamBlackName = record.blackPlayer
        activeServerGameId = null
        activeServerBotGame = false
        activeOnlineColor = if (lanConnected) {
            challenge?.let {
                when (localMemberId) {
                    it.challengerId -> ChessColor.WHITE
                    it.challengedId -> ChessColor.BLACK
                    else -> null
                }
            } ?: run {
                // Without a matching challenge, pick the side by the local member's display name.
                val localName = team.members.firstOrNull { it.id == localMemberId }?.displayName
                // If both player names equal the local name, white is chosen.
                when {
                    record.whitePlayer == localName -> ChessColor.WHITE
                    record.blackPlayer == localName -> ChessColor.BLACK
                    else -> null
                }
            }
        } else {
            null
        }
        // The record's identity is kept instead of calling beginNewRecord, so later saves update
        // this record rather than creating a new one.
        currentRecordId = record.id
        currentRecordCreatedAt = record.createdAt
        currentRecordFavorite = record.isFavorite
        currentRecordDeleted = false

        clearAnalysis()
        revision++
        return true
    }

    internal fun startServerBotGame(challenge: TeamChallenge, serverGame: TeamServerGame): Boolean {
        // A bot game is accepted only when the local member is white and the Stockfish bot is
        // black.
        if (serverGame.whiteId != localMemberId || serverGame.blackId != "bot_stockfish") {
            teamMessage = "服务器返回的机器人对局棋手不匹配"
            return false
        }
        return startServerTeamGame(challenge, serverGame, isBotGame = true)
    }

    private fun startServerTeamGame(challenge: TeamChallenge, serverGame: TeamServerGame, isBotGame: Boolean = false): Boolean {
        val color = when (localMemberId) {
            serverGame.whiteId -> ChessColor.WHITE
            serverGame.blackId -> ChessColor.BLACK
            else -> null
        }
        if (color == null) {
            teamMessage = "服务器返回的对局棋手不匹配"
            return false
        }

        rememberServerGame(serverGame)
        cancelBot()
        serverMoveJob?.cancel()
        saveCurrentGame()

        gameMode = ChessGameMode.TEAM_BATTLE
        activeTeamId = challenge.teamId
        activeChallengeId = challenge.id
        activeTeamWhiteName = serverGame.whiteName
        activeTeamBlackName = serverGame.blackName
        activeServerGameId = serverGame.id
        activeServerBotGame = isBotGame
        activeOnlineColor = color
        beginNewRecord()
        // If the server position cannot be restored, the server link and colour are cleared. This
        // stops later moves from being tied to a game that never loaded.
        if (!restoreServerGame(serverGame)) {
            activeServerGameId = null
            activeServerBotGame = false
            activeOnlineColor = null
            teamMessage = "服务器棋局与 App 规则不一致，无法开始对战"
            return false
        }
        clearAnalysis()
        // The new game is saved only after the server position has been restored.
        saveCurrentGame()
        teamMessage = if (serverGame.blackId == "bot_stockfish") "已开始与 Stockfish 对战" else "已进入团队对局"
        revision++
        return true
    }

    fun resumeServerTeamGame(serverGame: TeamServerGame): Boolean {
        val team = team ?: return false
        if (teamServerUrl == null || serverGame.status != "active") return false
        // The challenge is looked up first by server game id, then by the same white/black pair,
        // and finally built from the server game.
        val challenge = team.challenges.firstOrNull { it.serverGameId == serverGame.id }
            ?: team.challenges.firstOrNull { it.challengerId == serverGame.whiteId && it.challengedId == serverGame.blackId }
            ?: fallbackChallenge(serverGame)
        val adopted = challenge.copy(status = TeamChallengeStatus.ACCEPTED, serverGameId = serverGame.id)
        // The adopted challenge is added only when its id is not already in the team, so resuming
        // twice does not duplicate it.
        if (team.challenges.none { it.id == adopted.id }) {
            teamRepository.addChallenge(adopted)
            refreshTeam()
        }
        rememberServerGame(serverGame)
        return startServerTeamGame(adopted, serverGame, isBotGame = serverGame.blackId == "bot_stockfish")
    }

}
