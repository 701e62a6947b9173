package com.pellavel.chess.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pellavel.chess.domain.ChessColor
import com.pellavel.chess.domain.ChessGame
import com.pellavel.chess.domain.ChessGameMode
import com.pellavel.chess.domain.ChessGameRecord
import com.pellavel.chess.domain.GameInsightAnalyzer
import com.pellavel.chess.domain.GameInsights
import com.pellavel.chess.domain.PgnCodec
import com.pellavel.chess.domain.TeamChallenge
import com.pellavel.chess.domain.TeamChallengeStatus
import com.pellavel.chess.domain.TeamInviteTransport
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ChessViewModel(application: Application) : AndroidViewModel(application) {
    private val historyRepository = GameHistoryRepository(application)
    private val teamRepository = TeamRepository(application)
    private val lanTransport = LanChessTransport()
    private val bluetoothTransport = BluetoothChessTransport(application)
    private val recordedMoves = mutableListOf<String>()
    private var chess: ChessGame = ChessGame(difficulty)
    private var currentRecordId = 0L
    private var currentRecordDeleted = false

    private var connectedPeerId: String? = null
    private var directHost = false
    private var directGameId: String? = null
    private var directPeerReady = false

    private var activeTeamWhiteName = "白方"
    private var activeTeamBlackName = "黑方"
    private var activeServerGameId: String? = null
    private var activeServerBotGame = false
    private var serverMoveJob: Job? = null
    private var activeChallengeId: String? = null
    private var activeOnlineColor: ChessColor? = null

    private var analysisJob: Job? = null
    private var analysisKey: String? = null
    private var replayJob: Job? = null

    private companion object

    private fun applyRemoteMove(message: JSONObject) {
        val challengeId = message.optString("challengeId").ifBlank { null } ?: return
        if (challengeId == activeChallengeId) {
            // A remote move is applied only when an online colour is set and it is the opponent's
            // turn; a move arriving on our own turn is dropped.
            if (activeOnlineColor == null || chess.turn == activeOnlineColor) return
            val uci = message.optString("uci")
            val move = chess.legalMoves(chess.turn).firstOrNull { it.uciNotation == uci } ?: return
            if (!chess.playLocalMove(move)) return
            recordedMoves.add(uci)
            saveCurrentGame()
            revision += 1
            return
        }

        // A move for an unfinished team game that is not on the board goes into its stored record.
        val record = teamGameHistory.firstOrNull { it.challengeId == challengeId && it.result == null } ?: return
        val game = buildReplayGame(record, record.moves.size)
        // If the stored moves do not all replay, the record is inconsistent, so the incoming move
        // is not appended.
        if (game.moveCount != record.moves.size) return
        val uci = message.optString("uci")
        val move = game.legalMoves(game.turn).firstOrNull { it.uciNotation == uci } ?: return
        if (!game.playLocalMove(move)) return
        // The result is recomputed after the new move, so a finishing move closes the stored
        // record.
        saveRecord(record.copy(moves = record.moves + uci, result = gameResult(game)))
        revision += 1
    }

    private fun submitServerMove(uci: String, expectedPly: Int) {
        val serverUrl = teamServerUrl
        val gameId = activeServerGameId
        val session = serverUrl?.let { teamRepository.loadServerSession(it) }
        if (serverUrl == null || gameId == null || session == null) {
            teamMessage = "服务器会话已失效，请重新扫码加入团队"
            return
        }

        // Compared by identity below. If the board is replaced while the request is in flight, the
        // server reply is discarded.
        val snapshot = chess
        serverMoveJob?.cancel()
        serverMoveJob = viewModelScope.launch {
            try {
                val updated = teamRepository.submitServerMove(
                    serverUrl = serverUrl,
                    session = session,
                    gameId = gameId,
                    uci = uci,
                    expectedPly = expectedPly,
                )
                // Only adopt the server state while the board the move was sent from is still shown.
                if (chess === snapshot) {
                    restoreServerGame(updated)
                    saveCurrentGame()
                    revision += 1
                }
            } catch (error: Exception) {
                // Cancellation is rethrown so that a superseded submit is not reported as a sync
                // failure.
                if (error is CancellationException) throw error
                teamMessage = error.message ?: "落子同步失败"
            }
        }
    }

    internal fun restoreServerGame(serverGame: TeamServerGame): Boolean {
        val rebuilt = ChessGame(difficulty, ChessGameMode.TEAM_BATTLE)
        // Moves are replayed in ply order and must run 1, 2, 3… with no gap or duplicate. Any
        // mismatch returns false and leaves the current board untouched.
        val replayMoves = serverGame.moves.sortedBy { it.ply }
        replayMoves.forEachIndexed { index, record ->
            if (record.ply != index + 1) return false
            val legal = rebuilt.legalMoves(rebuilt.turn).firstOrNull { it.uciNotation == record.uci }
                ?: return false
            if (!rebuilt.playLocalMove(legal)) return false
        }
        if (rebuilt.moveCount != serverGame.ply) return false
        // A blank FEN skips the position check. Otherwise the replayed position must match the
        // server exactly.
        if (serverGame.fen.isNotBlank() && rebuilt.fen() != serverGame.fen) return false

        // The board and move list are swapped only after every check has passed.
        chess = rebuilt
        recordedMoves.clear()
        recordedMoves.addAll(replayMoves.map { it.uci })
        return true
    }

    private fun JSONObject.toChallenge(): TeamChallenge? {
        // A blank id returns null from toChallenge itself, not just from the lambda.
        val id = optString("id").ifBlank { return null }
        return TeamChallenge(
            id = id,
            teamId = optString("teamId"),
            challengerId = optString("challengerId"),
            challengerName = optString("challengerName").ifBlank { "挑战者" },
            challengedId = optString("challengedId"),
            challengedName = optString("challengedName").ifBlank { "棋友" },
            createdAt = optLong("createdAt"),
            status = TeamChallengeStatus.PENDING,
        )
    }

    internal fun refreshTeam() {
        teams = teamRepository.loadAll()
        team = teamRepository.load()
    }

    internal fun clearActiveTeamGame() {
        // Cancelled first so that a pending submit cannot restore a server game after the team
        // game is cleared.
        serverMoveJob?.cancel()
        activeServerGameId = null
        activeServerBotGame = false
        activeTeamId = null
        activeChallengeId = null
        activeOnlineColor = null
        activeTeamWhiteName = "白方"
        activeTeamBlackName = "黑方"
    }

    private fun sendDirect(message: JSONObject) {
        // Anything other than Bluetooth, including null, is sent over LAN.
        if (directTransport == TeamInviteTransport.BLUETOOTH) {
            bluetoothTransport.send(message)
        } else {
            lanTransport.send(message)
        }
    }

    internal fun stopDirectTransport() {
        lanTransport.close()
        bluetoothTransport.close()
        lanInvitePayload = null
        lanConnected = false
        connectedPeerId = null
        directTransport = null
        directHost = false
        directGameId = null
        directPeerReady = false
        directPairingState = DirectPairingState.Idle
        bluetoothDiscoverable = false
    }

    // --- 棋局解读 ---

    fun insights(record: ChessGameRecord): GameInsights = GameInsightAnalyzer.analyze(record)

    fun importPgn(text: String): String? {
        val id = nextRecordId()
        // The same id is passed for both id arguments.
        return runCatching { PgnCodec.importGame(text, id, id) }
            .onSuccess { record ->
                historyRepository.upsert(record.copy(imported = true))
                gameHistory = historyRepository.load()
            }
            .fold(
                onSuccess = { null },
                onFailure = { it.message?.takeIf { m -> m.isNotBlank() } ?: "PGN 格式不正确，请检查棋谱" },
            )
    }

    // --- Stockfish ---

    fun analyzePosition(fen: String, whiteToMove: Boolean, targetKey: String) {
        if (stockfishDownloadState != StockfishDownloadState.Ready) {
            clearAnalysis()
            return
        }
        // The same target is not re-analysed while loading or once it has a result. A finished run
        // with no result may be retried.
        if (analysisKey == targetKey && (analysisState.loading || analysisState.analysis != null)) return
        analysisKey = targetKey
        analysisState = ChessAnalysisState(loading = true)
        analysisJob?.cancel()
        analysisJob = viewModelScope.launch {
            val result = withContext(Dispatchers.Default) {
                StockfishAnalyzer.analyze(getApplication<Application>(), fen)
            }
            // A result that arrives after cancellation or after the target changed is discarded.
            if (!isActive || analysisKey != targetKey) return@launch
            // Scores are turned to White's view. For example, with Black to move and scoreCp 120,
            // whiteScore is -120. A missing result counts as 0.
            val whiteScore = result?.let { if (whiteToMove) it.scoreCp else -it.scoreCp } ?: 0
            val whiteMate = result?.mateIn?.let { if (whiteToMove) it else -it }
            analysisState = ChessAnalysisState(
                loading = false,
                analysis = result,
                whiteScoreCp = whiteScore,
                whiteMateIn = whiteMate,
            )
        }
    }

    // --- 复盘 ---

    fun startReplay(record: ChessGameRecord) {
        stopReplay()
        replayRecord = record
        replayPly = 0
        replayGame = buildReplayGame(record, 0)
        replayRevision += 1
        clearAnalysis()
    }

    fun exitReplay() {
        stopReplay()
        replayRecord = null
        replayGame = null
        replayPly = 0
        clearAnalysis()
        replayRevision += 1
    }

    fun stepReplay(delta: Int) {
        val record = replayRecord ?: return
        // The target is clamped to the record. For example, from ply 3 with delta -5 it goes to 0.
        val target = (replayPly + delta).coerceIn(0, record.moves.size)
        if (target == replayPly) return
        clearAnalysis()
        val game = if (target > replayPly) {
            // Stepping forward plays onto the existing game. Stepping back rebuilds from the
            // start, since moves cannot be undone here.
            replayGame?.also { g -> for (i in replayPly until target) applyRecordedMove(g, record.moves[i]) }
                ?: buildReplayGame(record, target)
        } else {
            buildReplayGame(record, target)
        }
        replayGame = game
        replayPly = target
        replayRevision += 1
        // Reaching the last ply ends playback, whether it was stepped manually or by the timer.
        if (replayPly >= record.moves.size) replayPlaying = false
    }

    fun toggleReplayPlayback() {
        if (replayPlaying) {
            stopReplay()
            return
        }
        val record = replayRecord ?: return
        // Pressing play at the end restarts from the initial position.
        if (replayPly >= record.moves.size) {
            replayPly = 0
            replayGame = buildReplayGame(record, 0)
            clearAnalysis()
            replayRevision += 1
        }
        replayPlaying = true
        replayJob = viewModelScope.launch {
            // Advances one ply every 1.5 s until the end or cancellation.
            while (isActive && replayPly < record.moves.size) {
                delay(1500)
                stepReplay(1)
            }
            replayPlaying = false
        }
    }

    // --- 删除 ---

    fun deleteGame(record: ChessGameRecord) {
        historyRepository.delete(record.id)
        gameHistory = historyRepository.load()
        // Only a flag is set here, so the board being played is not discarded.
        if (record.id == currentRecordId) currentRecordDeleted = true
        if (replayRecord?.id == record.id) exitReplay()
    }
}
