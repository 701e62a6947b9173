package com.pellavel.chess.ui

import android.app.Application
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pellavel.chess.domain.ChessColor
import com.pellavel.chess.domain.ChessDifficulty
import com.pellavel.chess.domain.ChessGame
import com.pellavel.chess.domain.ChessGameMode
import com.pellavel.chess.domain.ChessGameRecord
import com.pellavel.chess.domain.ChessMove
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Manages the local chess match, Stockfish bot turns and saved game records.
 */
class ChessViewModel(application: Application) : AndroidViewModel(application) {

    private lateinit var chess: ChessGame
    internal val recordedMoves = mutableListOf<String>()
    private var activeChallengeId: String? = null
    private var activeOnlineColor: ChessColor? = null
    private var activeTeamWhiteName: String? = null
    private var activeTeamBlackName: String? = null
    internal var activeServerGameId: String? = null
    private var activeServerBotGame = false
    private var stockfishDownloadJob: Job? = null

    private lateinit var replayRecordState: MutableState<ChessGameRecord?>
    private lateinit var replayGameState: MutableState<ChessGame?>
    private lateinit var replayPlyState: MutableIntState
    private lateinit var replayRevisionState: MutableIntState
    private lateinit var replayPlayingState: MutableState<Boolean>
    private lateinit var analysisStateState: MutableState<ChessAnalysisState?>
    private lateinit var stockfishDownloadStateState: MutableState<StockfishDownloadState>

    val activeOpponentName: String?
        get() {
            activeTeamId ?: return null
            if (activeServerBotGame) {
                return "机器人"
            }
            val challenge = activeChallengeId
                ?.let { challengeId -> team?.challenges?.firstOrNull { challenge -> challenge.id == challengeId } }
            // The local color is resolved in order: the explicit online color, then the challenge
            // roles (challenger plays white), then matching the local display name to a player
            // name.
            val color = activeOnlineColor ?: when {
                challenge?.challengerId == localMemberId -> com.pellavel.chess.domain.ChessColor.WHITE
                challenge?.challengedId == localMemberId -> com.pellavel.chess.domain.ChessColor.BLACK
                else -> team?.members?.firstOrNull { member -> member.id == localMemberId }
                    ?.displayName
                    ?.let { name ->
                        when (name) {
                            activeTeamWhiteName -> com.pellavel.chess.domain.ChessColor.WHITE
                            activeTeamBlackName -> com.pellavel.chess.domain.ChessColor.BLACK
                            else -> null
                        }
                    }
            } ?: return null
            val opponentName = when (color) {
                com.pellavel.chess.domain.ChessColor.WHITE -> activeTeamBlackName
                com.pellavel.chess.domain.ChessColor.BLACK -> activeTeamWhiteName
            } ?: return null
            // A blank opponent name is shown as a generic team member label.
            return opponentName.ifBlank { "团队成员" }
        }

    val isServerBotGame: Boolean
        get() = activeServerGameId != null

    // True when the active server game is played against the Stockfish opponent.
    val isServerStockfishGame: Boolean
        get() = activeServerBotGame

    val teamGameHistory: List<ChessGameRecord>
        get() {
            val teamId = team?.id ?: return emptyList()
            return gameHistory.filter { record -> record.teamId == teamId }
        }

    val ongoingTeamGames: List<OngoingTeamGame>
        get() {
            // Local ongoing games are listed only without a team server; ongoingServerGames covers
            // the server case.
            if (teamServerUrl != null) return emptyList()
            val resolvedState = team ?: return emptyList()
            val memberId = localMemberId
            val memberName = resolvedState.members.firstOrNull { it.id == memberId }?.displayName
            return teamGameHistory
                .asSequence()
                .filter { record -> record.result == null && record.challengeId != null }
                .mapNotNull { record ->
                    val challenge = resolvedState.challenges.firstOrNull { item ->
                        item.id == record.challengeId
                    }
                    // The challenger plays white; name matching is the fallback when no challenge
                    // is found.
                    val localColor = when {
                        challenge?.challengerId == memberId -> com.pellavel.chess.domain.ChessColor.WHITE
                        challenge?.challengedId == memberId -> com.pellavel.chess.domain.ChessColor.BLACK
                        record.whitePlayer == memberName -> com.pellavel.chess.domain.ChessColor.WHITE
                        record.blackPlayer == memberName -> com.pellavel.chess.domain.ChessColor.BLACK
                        else -> null
                    }
                    val opponentName = when (localColor) {
                        com.pellavel.chess.domain.ChessColor.WHITE -> record.blackPlayer
                        com.pellavel.chess.domain.ChessColor.BLACK -> record.whitePlayer
                        null -> challenge?.let { item ->
                            if (item.challengerId == memberId) item.challengedName else item.challengerName
                        } ?: "对手"
                    }.ifBlank { "对手" }
                    val game = buildReplayGame(record, record.moves.size)
                    // Records whose moves don't all replay are left out of the list.
                    if (game.moveCount != record.moves.size) return@mapNotNull null
                    OngoingTeamGame(
                        record = record,
                        opponentName = opponentName,
                        turn = game.turn,
                        localColor = localColor
                    )
                }
                .sortedByDescending { it.record.playedAtMillis }
                .toList()
        }

    val ongoingServerGames: List<TeamServerGame>
        get() {
            if (teamServerUrl == null) return emptyList()
            val memberId = localMemberId
            return serverTeamGames
                .filter { game -> game.status == "active" && (game.whiteId == memberId || game.blackId == memberId) }
                .sortedWith(compareByDescending<TeamServerGame> { it.startedAt ?: it.createdAt }.thenByDescending { it.id })
        }

    var replayRecord: ChessGameRecord?
        get() = replayRecordState.value
        private set(value) {
            replayRecordState.value = value
        }

    var replayGame: ChessGame?
        get() = replayGameState.value
        private set(value) {
            replayGameState.value = value
        }

    var replayPly: Int
        get() = replayPlyState.intValue
        private set(value) {
            replayPlyState.intValue = value
        }

    var replayRevision: Int
        get() = replayRevisionState.intValue
        private set(value) {
            replayRevisionState.intValue = value
        }

    var replayPlaying: Boolean
        get() = replayPlayingState.value
        private set(value) {
            replayPlayingState.value = value
        }

    var analysisState: ChessAnalysisState?
        get() = analysisStateState.value
        private set(value) {
            analysisStateState.value = value
        }

    var stockfishDownloadState: StockfishDownloadState
        get() = stockfishDownloadStateState.value
        private set(value) {
            stockfishDownloadStateState.value = value
        }

    fun selectDifficulty(value: ChessDifficulty) {
        // Picking the current difficulty again returns early, so the game in progress is not saved
        // and replaced.
        if (difficulty == value) return
        cancelBot()
        // The current game is saved before the board is replaced and a new record is started.
        saveCurrentGame()
        difficulty = value
        chess = ChessGame(value, gameMode)
        recordedMoves.clear()
        clearActiveTeamGame()
        beginNewRecord()
        clearAnalysis()
        revision++
    }

    fun selectGameMode(value: ChessGameMode) {
        // The mode cannot change while direct pairing is in progress.
        if (isDirectPairingInProgress) return
        if (gameMode == value) return
        cancelBot()
        saveCurrentGame()
        gameMode = value
        chess = ChessGame(difficulty, gameMode)
        recordedMoves.clear()
        clearActiveTeamGame()
        beginNewRecord()
        clearAnalysis()
        revision++
    }

    fun play(move: ChessMove) {
        if (isDirectPairingInProgress) return
        // In an online game a local move is ignored unless it is the local color's turn.
        if (activeOnlineColor != null && chess.turn != activeOnlineColor) return
        // The move count is captured before the move so the server submission carries the ply the
        // move was played from.
        val localTurnBeforeMove = chess.moveCount
        val playedMove = if (gameMode.isTwoPlayer) {
            chess.playLocalMove(move)
        } else {
            // Only games against the computer need Stockfish; two-player moves go through even
            // when the engine isn't ready.
            if (stockfishDownloadState != StockfishDownloadState.Ready) return
            chess.playPlayerMove(move)
        }
        if (playedMove) {
            recordedMoves.add(move.uciNotation)
            // A server game takes precedence: the direct message is only sent when there is no
            // server game id but an online color is set.
            activeServerGameId?.let { serverGameId ->
                submitServerMove(move.uciNotation, localTurnBeforeMove)
            } ?: activeOnlineColor?.let { color ->
                sendDirect(JSONObject().apply {
                    put("type", "move")
                    // With no active challenge the id is sent as an empty string rather than
                    // omitted.
                    put("challengeId", activeChallengeId ?: "")
                    put("uci", move.uciNotation)
                })
            }
            saveCurrentGame()
            revision++
            if (gameMode == ChessGameMode.VS_COMPUTER) {
                // The bot is scheduled only after a move that was accepted.
                scheduleBot()
            }
        }
    }

    fun downloadStockfish() {
        // A download in progress or finished is not restarted; only the idle or failed state
        // allows a new attempt.
        if (stockfishDownloadState is StockfishDownloadState.Downloading || stockfishDownloadState == StockfishDownloadState.Ready) return
        stockfishDownloadJob?.cancel()
        stockfishDownloadState = StockfishDownloadState.Downloading(null)
        stockfishDownloadJob = viewModelScope.launch {
            runCatching {
                StockfishEngine.downloadNetworks(getApplication<Application>()) { progress ->
                    if (isActive) stockfishDownloadState = StockfishDownloadState.Downloading(progress)
                }
            }.onSuccess {
                stockfishDownloadState = StockfishDownloadState.Ready
            }.onFailure { error ->
                if (isActive) {
                    stockfishDownloadState = StockfishDownloadState.Failed(
                        error.message.orEmpty().ifBlank { "网络连接失败，请重试" }
                    )
                }
            }
        }
    }

    fun reset() {
        if (isDirectPairingInProgress) return
        // In a server bot game, reset starts a rematch on the server instead of resetting the
        // local board.
        if (activeServerBotGame) {
            rematchServerBotGame()
            return
        }
        cancelBot()
        saveCurrentGame()
        chess.reset()
        recordedMoves.clear()
        clearActiveTeamGame()
        beginNewRecord()
        clearAnalysis()
        revision++
    }

    fun undo() {
        if (isDirectPairingInProgress) return
        cancelBot()
        if (chess.undoToPlayerTurn()) {
            // undoToPlayerTurn may take back more than one ply, so recorded moves are trimmed
            // until they match the game's move count.
            while (recordedMoves.size > chess.moveCount) {
                recordedMoves.removeAt(recordedMoves.lastIndex)
            }
            saveCurrentGame()
            clearAnalysis()
            revision++
        }
    }

}
