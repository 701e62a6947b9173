/*
 * Keeps all chess screen state for one app session and sends every game action through one
 * ChessGame instance. That covers local and computer play, face-to-face team games over LAN or
 * Bluetooth, and team server games kept in step by an event stream. User actions change the board,
 * append UCI strings to recordedMoves, save the current record through GameHistoryRepository and
 * bump revision. Transport callbacks, server events and coroutine results come back through
 * viewModelScope into shared handlers such as handleDirectMessage, applyServerEvent and
 * restoreServerGame. Most game switches follow one order: cancelBot, saveCurrentGame, replace
 * chess, clear moves and team state, beginNewRecord, clearAnalysis, revision++.
 */
package com.pellavel.chess.ui

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pellavel.chess.domain.ChessColor
import com.pellavel.chess.domain.ChessDifficulty
import com.pellavel.chess.domain.ChessGame
import com.pellavel.chess.domain.ChessGameMode
import com.pellavel.chess.domain.ChessGameRecord
import com.pellavel.chess.domain.ChessMove
import com.pellavel.chess.domain.ChessStatus
import com.pellavel.chess.domain.ChessTeam
import com.pellavel.chess.domain.GameInsightAnalyzer
import com.pellavel.chess.domain.GameInsights
import com.pellavel.chess.domain.PgnCodec
import com.pellavel.chess.domain.TeamChallenge
import com.pellavel.chess.domain.TeamChallengeStatus
import com.pellavel.chess.domain.TeamInvite
import com.pellavel.chess.domain.TeamInviteCodec
import com.pellavel.chess.domain.TeamInviteTransport
import com.pellavel.chess.domain.TeamMember
import com.pellavel.chess.ui.i18n.Strings
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Lives as long as its owner scope, so the transports, server event loop, bot job and Stockfish
 * engine it starts are all torn down in onCleared.
 */
class ChessViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Resolved on every read rather than cached, so text follows the current system language.
     */
    private val t: Strings
        get() = Strings.system()

    /**
     * The board object is changed in place by moves, undo and reset, so this counter is what tells
     * observers that the board changed. Every path that alters chess or recordedMoves increments
     * it.
     */
    var revision by mutableIntStateOf(0)
        internal set
    var gameMode by mutableStateOf(ChessGameMode.VS_COMPUTER)
        private set
    var difficulty by mutableStateOf(ChessDifficulty.STOCKFISH_BEGINNER)
        private set
    /**
     * Replaced with a fresh ChessGame when the mode, difficulty or team game changes, but mutated
     * in place for moves, undo and reset. Coroutines that capture it (scheduleBot,
     * submitServerMove) can detect the swap by reference.
     */
    var chess = ChessGame(difficulty, gameMode)
        private set
    /**
     * Guards creation and closing of stockfishEngine, because stockfish() runs on the IO
     * dispatcher while onCleared runs on the main thread.
     */
    private val stockfishLock = Any()
    private val historyRepository = GameHistoryRepository(application)
    /**
     * UCI strings of the moves on the live board, in play order. undo trims it and
     * restoreServerGame rebuilds it, so its size tracks chess.moveCount; it is the source of the
     * saved record's moves.
     */
    internal val recordedMoves = mutableListOf<String>()

    /**
     * The current record's id, which beginNewRecord also uses as its createdAt value.
     */
    private var currentRecordId = 0L
    private var currentRecordCreatedAt = 0L
    /**
     * Carried into every save so that saving the running game does not undo a favorite toggled
     * from the history list.
     */
    private var currentRecordFavorite = false
    /**
     * Set when the user deletes the running game's record; saveCurrentGame then stops writing it
     * back.
     */
    private var currentRecordDeleted = false

    internal val teamRepository = TeamRepository(application)

    private val lanTransport = LanChessTransport()
    /**
     * Member id of the peer on the direct link, taken from its hello message; cleared whenever the
     * link is stopped or restarted.
     */
    internal var connectedPeerId: String? = null
    /**
     * True on the device that opened the LAN or Bluetooth server. Only the host sends game_start
     * after a hello, so exactly one side picks the game id.
     */
    internal var directHost = false
    /**
     * Set when the peer's game_ready arrives. It may arrive before this device has entered the
     * board, and enterDirectGameBoard checks it to go straight to Ready.
     */
    internal var directPeerReady = false
    /**
     * Challenge id shared by both devices for the current face-to-face game. It is sent in
     * game_start and game_ready, and game_ready messages for any other id are ignored.
     */
    private var directGameId: String? = null
    /**
     * Id of the challenge behind the board's team game. It links the saved record to its challenge
     * and is attached to outgoing direct moves.
     */
    private var activeChallengeId: String? = null
    private val bluetoothTransport = BluetoothChessTransport(application)

    // Direct-pairing interface backing the in-game channel
    var directTransport by mutableStateOf<TeamInviteTransport?>(null)
        private set
    /**
     * Non-null marks the board as a team game. isTeamGameBoard, the record's teamId and the
     * opponent name all depend on it.
     */
    private var activeTeamId by mutableStateOf<String?>(null)
    /**
     * Fallback player labels that clearActiveTeamGame restores; team games overwrite them with the
     * challenge or server names.
     */
    private var activeTeamWhiteName: String = "白方"
    private var activeTeamBlackName: String = "黑方"
    internal var serverTeamGames by mutableStateOf<List<TeamServerGame>>(emptyList())
    /**
     * Non-null only while the board mirrors a team server game; local moves are then submitted to
     * the server instead of sent over the direct link.
     */
    internal var activeServerGameId: String? = null
    private var activeServerBotGame = false
    /**
     * The side this device may move in an online game. When it is null, play() lets either side
     * move, as in a shared-screen game.
     */
    private var activeOnlineColor: ChessColor? = null
    /**
     * Incremented by cancelBot. A scheduled bot reply compares its captured value with this one
     * and drops its work if the game was replaced or reset in the meantime.
     */
    internal var gameSession = 0L
    internal var serverEventStream: TeamServerEventStream? = null
    internal var serverEventsJob: Job? = null
    private var serverMoveJob: Job? = null
    private var botJob: Job? = null
    private var stockfishEngine: StockfishEngine? = null
    private var stockfishDownloadJob: Job? = null
    private var analysisJob: Job? = null
    /**
     * Identifies which position the current analysis belongs to, so repeated requests for the same
     * key do not restart the engine and late results for an old key are dropped.
     */
    private var analysisKey: String? = null

    var gameHistory by mutableStateOf<List<ChessGameRecord>>(emptyList<ChessGameRecord>())
        private set
    var team by mutableStateOf<ChessTeam?>(null)
        private set
    var teams by mutableStateOf<List<ChessTeam>>(emptyList())
        private set
    var displayName by mutableStateOf("")
        private set
    var lanInvitePayload by mutableStateOf<String?>(null)
        private set
    var lanConnected by mutableStateOf(false)
        internal set
    var bluetoothDiscoverable by mutableStateOf(false)
        private set
    var wifiConnected by mutableStateOf(false)
        private set
    var directPairingState by mutableStateOf(DirectPairingState.Idle)
        internal set
    var directGameEpoch by mutableIntStateOf(0)
        private set
    var teamMessage by mutableStateOf<String?>(null)
        internal set
    /**
     * Three states: null means unknown or no sync loop running, true means the event stream or a
     * refresh succeeded, and false means the session is missing or the last attempt failed.
     */
    var teamServerConnected by mutableStateOf<Boolean?>(null)
        internal set
    var serverBotRematchInProgress by mutableStateOf(false)
        internal set

    // ---- replay / analysis state ----
    var replayRecord by mutableStateOf<ChessGameRecord?>(null)
        private set
    var replayGame by mutableStateOf<ChessGame?>(null)
        private set
    /**
     * Number of recorded moves already applied to replayGame, from 0 to the record's move count.
     */
    var replayPly by mutableIntStateOf(0)
        private set
    /**
     * Bumped whenever replayGame changes, because replayGame is advanced in place when stepping
     * forward.
     */
    var replayRevision by mutableIntStateOf(0)
        private set
    var replayPlaying by mutableStateOf(false)
        private set
    private var replayJob: Job? = null
    var analysisState by mutableStateOf(ChessAnalysisState())
        private set
    /**
     * Starts as Checking; the launch at the end of init replaces it unless a download has already
     * changed it.
     */
    var stockfishDownloadState by mutableStateOf<StockfishDownloadState>(StockfishDownloadState.Checking)
        private set

    /** Server user id when connected to Team Server, local member id otherwise. */
    val localMemberId: String
        get() = teamRepository.serverUserIdForTeam(team?.id) ?: teamRepository.getLocalMemberId()
    /** Server URL for the current team, if any. */
    val teamServerUrl: String?
        get() = teamRepository.serverUrlForTeam(team?.id)
    /** Server public key hash from the stored session for the team's server. */
    val teamServerPublicKeyHash: String?
        get() = teamServerUrl?.let { teamRepository.loadServerSession(it)?.serverPublicKeyHash }
    val canCreateFaceToFaceTeam: Boolean
        get() = teamRepository.canCreateFaceToFaceTeam()

    /**
     * Order matters: history and the display name load first, because ensureFaceToFaceTeam needs
     * the name and orphan reassignment needs the history. Teams load before startServerEventSync
     * reads team.
     */
    init {
        gameHistory = historyRepository.load()
        displayName = teamRepository.getDisplayName()
        // Ensure a local face-to-face team exists and reassign orphan records
        val (ftfTeam, orphanIds) = teamRepository.ensureFaceToFaceTeam(displayName)
        // Records whose team ids were orphaned are moved onto the face-to-face team, and history
        // is reloaded so gameHistory shows the new ids.
        if (orphanIds.isNotEmpty()) {
            historyRepository.reassignTeamIds(orphanIds, ftfTeam.id)
            gameHistory = historyRepository.load()
        }
        team = teamRepository.load()
        teams = teamRepository.loadAll()
        startServerEventSync()
        // Transport callbacks may fire off the main thread, so each one relaunches in
        // viewModelScope before it touches state.
        lanTransport.onConnected = { viewModelScope.launch { onLanConnected() } }
        lanTransport.onDisconnected = { viewModelScope.launch { onDirectTransportClosed() } }
        lanTransport.onMessage = { message -> viewModelScope.launch { handleDirectMessageSafely(message) } }
        // Bluetooth reuses the LAN handlers, so both links feed the same connect, disconnect and
        // message code; only errors have a separate handler.
        bluetoothTransport.onConnected = lanTransport.onConnected
        bluetoothTransport.onDisconnected = lanTransport.onDisconnected
        bluetoothTransport.onMessage = lanTransport.onMessage
        bluetoothTransport.onError = { message -> viewModelScope.launch { onBluetoothError(message) } }
        beginNewRecord()
        refreshWifiConnected()
        // Resolve the initial Stockfish download state unless it was already changed.
        viewModelScope.launch {
            val networksAvailable = withContext(Dispatchers.IO) {
                networksAvailable()
            }
            if (stockfishDownloadState is StockfishDownloadState.Checking) {
                stockfishDownloadState =
                    if (networksAvailable) StockfishDownloadState.Ready else StockfishDownloadState.NotDownloaded
            }
        }
    }

    /**
     * Same finished-status set as isFinishedStatus: any other status, including ongoing play,
     * counts as active while a team id is set.
     */
    fun isTeamGameActive(): Boolean {
        // A team game is active until it reaches a finished status.
        return activeTeamId != null && chess.status !in setOf(
            ChessStatus.PLAYER_WON,
            ChessStatus.BOT_WON,
            ChessStatus.WHITE_WON,
            ChessStatus.BLACK_WON,
            ChessStatus.DRAW,
        )
    }

    val isTeamGameBoard get() = activeTeamId != null
    /**
     * Covers every pairing stage from connecting through waiting for the peer. While it is true,
     * mode switches, moves, reset and undo are ignored, so the board cannot change underneath the
     * handshake.
     */
    fun isDirectPairingInProgress() =
        directPairingState == DirectPairingState.Connecting ||
            directPairingState == DirectPairingState.Connected ||
            directPairingState == DirectPairingState.Entering ||
            directPairingState == DirectPairingState.WaitingPeer
    /**
     * Unlike isDirectPairingInProgress, this leaves out WaitingPeer, so the overlay drops once
     * this device is on the board even though the peer is not yet ready.
     */
    val showsDirectPairingOverlay get() = directPairingState == DirectPairingState.Connecting ||
        directPairingState == DirectPairingState.Connected ||
        directPairingState == DirectPairingState.Entering
    /**
     * Only a name from the currently loaded team counts; a blank name gives null.
     */
    val activeTeamName get() = activeTeamId?.let { id -> team?.takeIf { it.id == id }?.name?.takeIf { it.isNotBlank() } }

    /**
     * Works out the local color first: the online color if set, then challenger is white or
     * challenged is black, then a match on the local member's display name. The opponent is the
     * other side's label. If no color is found, it returns null.
     */
    val activeOpponentName: String?
        get() {
            activeTeamId ?: return null
            // Server bot games always show a fixed bot label, whatever the stored player names.
            if (activeServerBotGame) {
                return "机器人"
            }
            val challenge = activeChallengeId
                ?.let { challengeId -> team?.challenges?.firstOrNull { challenge -> challenge.id == challengeId } }
            val color = activeOnlineColor ?: when {
                challenge?.challengerId == localMemberId -> ChessColor.WHITE
                challenge?.challengedId == localMemberId -> ChessColor.BLACK
                else -> team?.members?.firstOrNull { member -> member.id == localMemberId }
                    ?.displayName
                    ?.let { name ->
                        when (name) {
                            activeTeamWhiteName -> ChessColor.WHITE
                            activeTeamBlackName -> ChessColor.BLACK
                            else -> null
                        }
                    }
            } ?: return null
            val opponentName = when (color) {
                ChessColor.WHITE -> activeTeamBlackName
                ChessColor.BLACK -> activeTeamWhiteName
            }
            // A blank opponent label falls back to a fixed generic member label.
            return opponentName.ifBlank { "团队成员" }
        }

    val isServerGame: Boolean
        get() = activeServerGameId != null

    // True when the active server game is played against the Stockfish opponent.
    val isServerStockfishGame: Boolean
        get() = activeServerBotGame

    /**
     * Empty when no team is loaded; otherwise only records tagged with that team's id.
     */
    val teamGameHistory: List<ChessGameRecord>
        get() {
            val teamId = team?.id ?: return emptyList()
            return gameHistory.filter { record -> record.teamId == teamId }
        }

    /**
     * Lists unfinished face-to-face games that came from a challenge. Server teams return nothing
     * here because their games come from ongoingServerGames.
     */
    val ongoingTeamGames: List<OngoingTeamGame>
        get() {
            if (teamServerUrl != null) return emptyList()
            val currentTeam = team ?: return emptyList()
            val memberId = localMemberId
            val memberName = currentTeam.members.firstOrNull { it.id == memberId }?.displayName
            return teamGameHistory
                .asSequence()
                .filter { record -> record.result == null && record.challengeId != null }
                .mapNotNull { record ->
                    val challenge = currentTeam.challenges.firstOrNull { item ->
                        item.id == record.challengeId
                    }
                    // Color lookup prefers the challenge's member ids and falls back to the
                    // record's player names, which stay in use after the challenge is no longer in
                    // the team.
                    val localColor = when {
                        challenge?.challengerId == memberId -> ChessColor.WHITE
                        challenge?.challengedId == memberId -> ChessColor.BLACK
                        record.whitePlayer == memberName -> ChessColor.WHITE
                        record.blackPlayer == memberName -> ChessColor.BLACK
                        else -> null
                    }
                    val opponentName = when (localColor) {
                        ChessColor.WHITE -> record.blackPlayer
                        ChessColor.BLACK -> record.whitePlayer
                        null -> challenge?.let { item ->
                            if (item.challengerId == memberId) item.challengedName else item.challengerName
                        } ?: "对手"
                    }.ifBlank { "对手" }
                    // Replays the stored moves. If any fails to apply, the shorter move count
                    // drops the record rather than showing a wrong turn.
                    val game = buildReplayGame(record, record.moves.size)
                    if (game.moveCount != record.moves.size) return@mapNotNull null
                    OngoingTeamGame(
                        record = record,
                        opponentName = opponentName,
                        currentTurn = game.turn,
                        localColor = localColor
                    )
                }
                .sortedWith(ChessViewModelCreatedAtComparator())
                .toList()
        }

    /**
     * Only games whose status string is "active" and in which the local member plays either side,
     * ordered by the composed ply-then-id comparator.
     */
    val ongoingServerGames: List<TeamServerGame>
        get() {
            if (teamServerUrl == null) return emptyList()
            val memberId = localMemberId
            return serverTeamGames
                .filter { game -> game.status == "active" && (game.whiteId == memberId || game.blackId == memberId) }
                .sortedWith(ChessViewModelThenIdComparator(ChessViewModelPlyComparator()))
        }

    /**
     * Changing difficulty starts a fresh game: the old one is saved first, and cancelBot bumps
     * gameSession so a pending bot reply cannot land on the new board.
     */
    fun selectDifficulty(value: ChessDifficulty) {
        if (difficulty == value) return
        cancelBot()
        saveCurrentGame()
        difficulty = value
        chess = ChessGame(value, gameMode)
        recordedMoves.clear()
        clearActiveTeamGame()
        beginNewRecord()
        clearAnalysis()
        revision++
    }

    /**
     * Ignored during direct pairing, so the mode cannot change while the board is being handed
     * between devices.
     */
    fun selectGameMode(value: ChessGameMode) {
        if (isDirectPairingInProgress()) return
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

    /**
     * Guard order: no moves during pairing, no moves for the other side in an online game, and
     * computer games wait until Stockfish is Ready. Two-player modes use playLocalMove; computer
     * mode uses playPlayerMove.
     */
    fun play(move: ChessMove) {
        if (isDirectPairingInProgress()) return
        if (activeOnlineColor != null && chess.turn != activeOnlineColor) return
        // Move count before the move, sent as the expected ply. For example, after 10 plies the
        // next move is submitted with 10.
        val localTurnBeforeMove = chess.moveCount
        val playedMove = if (gameMode.isTwoPlayer) {
            chess.playLocalMove(move)
        } else {
            if (stockfishDownloadState != StockfishDownloadState.Ready) return
            chess.playPlayerMove(move)
        }
        if (playedMove) {
            recordedMoves.add(move.uciNotation)
            // A server game submits the move to the server. Otherwise, if an online color is set,
            // the move goes to the peer over the direct link. A local game sends nothing.
            activeServerGameId?.let { serverGameId ->
                submitServerMove(move.uciNotation, localTurnBeforeMove)
            } ?: activeOnlineColor?.let { color ->
                sendDirect(JSONObject().apply {
                    put("type", "move")
                    put("challengeId", activeChallengeId ?: "")
                    put("uci", move.uciNotation)
                })
            }
            // Saved after every accepted move, so an interrupted game survives as an unfinished
            // record.
            saveCurrentGame()
            revision++
            if (gameMode == ChessGameMode.VS_COMPUTER) {
                scheduleBot()
            }
        }
    }

    /**
     * Ignored while a download runs or once Ready; a Failed or NotDownloaded state may retry.
     */
    fun downloadStockfish() {
        if (stockfishDownloadState is StockfishDownloadState.Downloading || stockfishDownloadState == StockfishDownloadState.Ready) return
        stockfishDownloadJob?.cancel()
        stockfishDownloadState = StockfishDownloadState.Downloading(null)
        stockfishDownloadJob = viewModelScope.launch {
            runCatching {
                // Progress callbacks are applied only while the job is active, so a cancelled
                // download cannot overwrite a newer state.
                StockfishEngine.downloadNetworks(getApplication<Application>()) { progress ->
                    if (isActive) stockfishDownloadState = StockfishDownloadState.Downloading(progress)
                }
            }.onSuccess {
                // Success is not checked against isActive; a failure is shown only while the job
                // is still active, with a fixed fallback text when the error message is blank.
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

    /**
     * In a server bot game, reset asks the server for a new bot game instead of clearing the local
     * board, which the server game could not follow.
     */
    fun reset() {
        if (isDirectPairingInProgress()) return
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

    /**
     * undoToPlayerTurn may take back more than one ply in computer games; the loop then trims
     * recordedMoves to the new count. For example, 6 recorded moves and moveCount 4 drops the last
     * 2.
     */
    fun undo() {
        if (isDirectPairingInProgress()) return
        cancelBot()
        if (chess.undoToPlayerTurn()) {
            while (recordedMoves.size > chess.moveCount) {
                recordedMoves.removeAt(recordedMoves.lastIndex)
            }
            saveCurrentGame()
            clearAnalysis()
            revision++
        }
    }

    /**
     * Builds the record from the live board without saving it. The result is set only for a
     * finished status, so an unfinished game stores null.
     */
    fun currentGameRecord(): ChessGameRecord {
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
        // The event label is the team label whenever a team game is active or the mode is
        // TEAM_BATTLE; otherwise it is the local two-player or computer label.
        val modeName = if (activeTeamId == null && gameMode != ChessGameMode.TEAM_BATTLE) {
            if (gameMode == ChessGameMode.LOCAL_TWO_PLAYER) "本机双人" else "人机对战"
        } else {
            "团队对局"
        }
        // Team games use the challenge or server names; other modes use fixed labels for white and
        // black.
        val whiteName = if (activeTeamId != null) activeTeamWhiteName
            else if (gameMode.isTwoPlayer) "白方" else "你"
        val blackName = if (activeTeamId != null) activeTeamBlackName
            else if (gameMode.isTwoPlayer) "黑方" else "深蓝"
        return ChessGameRecord(
            id = currentRecordId,
            createdAt = currentRecordCreatedAt,
            difficulty = difficulty,
            moves = moves,
            result = result,
            mode = gameMode,
            event = modeName,
            whitePlayer = whiteName,
            blackPlayer = blackName,
            isFavorite = currentRecordFavorite,
            teamId = activeTeamId,
            challengeId = activeChallengeId,
        )
    }

    /**
     * Only allowed while canCreateFaceToFaceTeam holds. Any old direct link is closed before the
     * new team is created, and hosting starts right away on the chosen transport.
     */
    fun createTeam(name: String = "", transport: TeamInviteTransport = TeamInviteTransport.LAN) {
        if (!teamRepository.canCreateFaceToFaceTeam()) {
            teamMessage = "每个用户只能创建一个面对面下棋团队，退出后可以重新建立"
            return
        }
        stopDirectTransport()
        team = teamRepository.create(name, displayName)
        refreshTeam()
        startDirectHost(transport)
    }

    /**
     * Selecting the current team does nothing. Otherwise the running game is saved, the direct
     * link and team game are dropped, and the event loop restarts for the new team.
     */
    fun selectTeam(teamId: String) {
        if (team?.id == teamId) return
        saveCurrentGame()
        stopDirectTransport()
        clearActiveTeamGame()
        serverTeamGames = emptyList()
        val selected = teamRepository.selectTeam(teamId) ?: return
        refreshTeam()
        startServerEventSync()
        teamMessage = "已切换到团队：${selected.name}"
    }

    /**
     * The repository returns the stored name, which is what the screen shows.
     */
    fun updateDisplayName(value: String) {
        displayName = teamRepository.saveDisplayName(value)
        refreshTeam()
        teamMessage = "昵称已保存：$displayName"
    }

    /**
     * A face-to-face team without a server is removed locally and onCompleted is called at once.
     * Server teams go through the server, and owners are refused before any request is made.
     */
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
        // Ownership is checked both by team ownerId and by the member's isOwner flag.
        if (current.ownerId == localMemberId || self?.isOwner == true) {
            teamMessage = "团队创建者不能直接离开团队"
            return
        }
        val session = teamRepository.loadServerSession(serverUrl) ?: run {
            teamMessage = "服务器会话已失效，暂时无法离开团队"
            return
        }
        teamMessage = "正在离开团队…"
        // The server request runs in a coroutine; this function returns before it finishes.
        viewModelScope.launch { leaveServerTeam(this, serverUrl, session, current, onCompleted) }
    }

    /**
     * Checks run in order: invalid invite, server invite, Bluetooth invite, code-only invite to be
     * looked up on known servers, then a LAN invite that needs both host and port and an active
     * Wi‑Fi link.
     */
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
        // A Bluetooth invite needs an address or a device name. The address is preferred when both
        // are present.
        if (invite.transport == TeamInviteTransport.BLUETOOTH) {
            val address = invite.bluetoothAddress
            val hostName = invite.bluetoothName
            if (address.isNullOrBlank() && hostName.isNullOrBlank()) {
                teamMessage = "二维码缺少蓝牙主机信息，请让主机重新开启蓝牙并扫描新的二维码"
                return
            }
            // The team is joined locally before connecting, because the connect functions read
            // team and refuse to run without one.
            team = teamRepository.join(invite, displayName)
            refreshTeam()
            directHost = false
            beginDirectPairing()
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
        // Exactly one of host and port present is treated as a broken invite.
        if (host == null || port == null) {
            teamMessage = "二维码内容无效"
            return
        }
        refreshWifiConnected()
        if (!wifiConnected) {
            teamMessage = t.wifiRequired
            return
        }
        // The old link is closed before pairing starts, so only one transport is active.
        stopDirectTransport()
        directHost = false
        team = teamRepository.join(invite, displayName)
        refreshTeam()
        directTransport = TeamInviteTransport.LAN
        beginDirectPairing()
        lanConnected = false
        connectedPeerId = null
        val self = team?.members?.firstOrNull { it.id == localMemberId }
        lanTransport.connect(
            host = host,
            port = port,
            teamId = invite.teamId,
            inviteCode = invite.inviteCode,
            memberId = localMemberId,
            memberName = self?.displayName ?: "本机棋手",
        )
    }

    /**
     * Needs at least one known server url; the lookup then runs in a coroutine through the
     * suspending overload with the same name.
     */
    private fun resolveServerInvite(invite: TeamInvite) {
        val servers = teamRepository.knownServerUrls()
        if (servers.isEmpty()) {
            teamMessage = "找不到团队服务器，请扫描二维码或输入完整邀请链接"
            return
        }
        teamMessage = "正在查询邀请码对应的团队服务器…"
        viewModelScope.launch { resolveServerInvite(servers, invite) }
    }

    /**
     * 从团队服务器拉取当前团队的最新状态并保存到本地；失败时只提示，不清空已有数据。
     */
    fun refreshServerTeam() {
        // Returns quietly without a team or server url. A missing session marks the server as
        // disconnected without any request.
        val current = team ?: return
        val serverUrl = teamServerUrl ?: return
        val session = teamRepository.loadServerSession(serverUrl)
        if (session == null) {
            teamServerConnected = false
            return
        }
        viewModelScope.launch {
            try {
                // The network call runs on IO; the team, games and connection flag are updated
                // back on the main scope.
                val result = withContext(Dispatchers.IO) {
                    refreshServerTeamResult(serverUrl, session, current)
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

    /**
     * On success the direct link is closed and the event loop is restarted for the joined team; on
     * failure only the message changes.
     */
    internal fun joinServerTeam(invite: TeamInvite, serverUrl: String) {
        teamMessage = "正在连接团队服务器…"
        viewModelScope.launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    joinServerTeamResult(serverUrl, invite)
                }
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

    fun reportTeamScanUnavailable() {
        teamMessage = "扫码需要相机权限，请在系统设置中允许本应用使用相机后重试"
    }

    fun startLanHost() {
        refreshWifiConnected()
        if (!wifiConnected) {
            teamMessage = t.wifiRequired
            return
        }
        startDirectHost(TeamInviteTransport.LAN)
    }

    /**
     * Re-read on demand before LAN hosting or joining, not tracked continuously.
     */
    fun refreshWifiConnected() {
        wifiConnected = isWifiTransportConnected()
    }

    /**
     * Any failure to get the service, active network or capabilities counts as not on Wi‑Fi.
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

    /**
     * Only runs while hosting over Bluetooth with an invite shown. The QR payload is replaced only
     * when the transport returns a different one, for example after the device name changed.
     */
    fun refreshBluetoothHostInvite() {
        if (directTransport != TeamInviteTransport.BLUETOOTH || lanInvitePayload == null) return
        refreshBluetoothDiscoverableState()
        val team = team ?: return
        val refreshed = bluetoothTransport.refreshServerInvite(team.id, team.inviteCode) ?: return
        if (refreshed != lanInvitePayload) {
            lanInvitePayload = refreshed
            teamMessage = "蓝牙名称已更新，二维码已自动刷新"
        }
    }

    /**
     * Blank teamId or inviteCode arguments fall back to the loaded team's own values.
     */
    fun connectBluetoothDevice(address: String, teamId: String? = null, inviteCode: String? = null) {
        val team = team ?: run {
            teamMessage = "请先创建或加入一个团队"
            return
        }
        if (teamServerUrl != null) {
            teamMessage = "服务器团队不需要蓝牙连接"
            return
        }
        val localMemberName = team.members.find { it.id == localMemberId }?.displayName ?: "本机棋手"
        stopDirectTransport()
        directTransport = TeamInviteTransport.BLUETOOTH
        beginDirectPairing()
        bluetoothTransport.connect(
            address = address,
            teamId = teamId.takeIf { !it.isNullOrBlank() } ?: team.id,
            inviteCode = inviteCode.takeIf { !it.isNullOrBlank() } ?: team.inviteCode,
            memberId = localMemberId,
            memberName = localMemberName,
        )
    }

    /**
     * Same flow as connectBluetoothDevice, but the host is found by its Bluetooth name.
     */
    fun connectBluetoothHostName(name: String, teamId: String? = null, inviteCode: String? = null) {
        val team = team ?: run {
            teamMessage = "请先创建或加入一个团队"
            return
        }
        if (teamServerUrl != null) {
            teamMessage = "服务器团队不需要蓝牙连接"
            return
        }
        val localMemberName = team.members.find { it.id == localMemberId }?.displayName ?: "本机棋手"
        stopDirectTransport()
        directTransport = TeamInviteTransport.BLUETOOTH
        beginDirectPairing()
        bluetoothTransport.connectByName(
            name = name,
            teamId = teamId.takeIf { !it.isNullOrBlank() } ?: team.id,
            inviteCode = inviteCode.takeIf { !it.isNullOrBlank() } ?: team.inviteCode,
            memberId = localMemberId,
            memberName = localMemberName,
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

    /**
     * The system grant is taken at face value; the cancelled path re-queries the transport
     * instead.
     */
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
     * Reports discoverable only while this device is hosting over Bluetooth with an invite shown.
     */
    private fun refreshBluetoothDiscoverableState() {
        bluetoothDiscoverable = directTransport == TeamInviteTransport.BLUETOOTH &&
            lanInvitePayload != null &&
            bluetoothTransport.isDiscoverable()
    }

    /**
     * Requires a local team without a server. State is reset to Hosting before the server starts,
     * and teamMessage is cleared so a failure message can be told apart.
     */
    private fun startDirectHost(transport: TeamInviteTransport) {
        val team = team ?: run {
            teamMessage = "请先创建或加入一个团队"
            return
        }
        if (teamServerUrl != null) {
            teamMessage = "服务器团队不支持本地直连"
            return
        }
        val localMemberName = team.members.find { it.id == localMemberId }?.displayName ?: "本机棋手"
        stopDirectTransport()
        directHost = true
        directTransport = transport
        lanConnected = false
        connectedPeerId = null
        directPairingState = DirectPairingState.Hosting
        teamMessage = null

        val invite = when (transport) {
            TeamInviteTransport.LAN -> lanTransport.startServer(
                teamId = team.id,
                inviteCode = team.inviteCode,
                memberId = localMemberId,
                memberName = localMemberName,
            )
            TeamInviteTransport.BLUETOOTH -> bluetoothTransport.startServer(
                teamId = team.id,
                inviteCode = team.inviteCode,
                memberId = localMemberId,
                memberName = localMemberName,
            )
        }
        // A null invite means the server did not start; hosting state is rolled back. The fixed
        // fallback is shown only if no other message was set after the clear above.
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
        // The advertised Bluetooth name is read back from the encoded invite so the message can
        // show it.
        val bluetoothName = if (transport == TeamInviteTransport.BLUETOOTH) {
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
     * Needs the loaded team, the local member and the challenged member; otherwise it does
     * nothing. Server teams create the challenge on the server instead.
     */
    fun challengeMember(memberId: String, onGameStarted: () -> Unit = {}) {
        val team = team ?: return
        val localMember = team.members.find { it.id == localMemberId } ?: return
        val challenged = team.members.find { it.id == memberId } ?: return
        val serverUrl = teamServerUrl
        if (serverUrl != null) {
            challengeServerMember(team, localMember, challenged, serverUrl, onGameStarted)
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
        // The challenge is stored locally even without a link, so it can still be seen and
        // answered later.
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
            teamMessage = "挑战已记录；连接蓝牙或局域网后才能通知对方"
        }
    }

    /**
     * Reads the session and shows progress, then hands off to the suspending overload that takes
     * the view model itself.
     */
    private fun challengeServerMember(
        team: ChessTeam,
        localMember: TeamMember,
        challenged: TeamMember,
        serverUrl: String,
        onGameStarted: () -> Unit,
    ) {
        val session = teamRepository.loadServerSession(serverUrl) ?: run {
            teamMessage = "服务器会话已失效，请重新扫码加入团队"
            return
        }
        teamMessage = "正在创建服务器对局…"
        viewModelScope.launch {
            challengeServerMember(this@ChessViewModel, serverUrl, session, team, challenged, localMember, onGameStarted)
        }
    }

    /**
     * Only PENDING challenges can be accepted. Locally the acceptance is stored, sent to the peer
     * when linked, and the game starts on this device before onGameStarted runs.
     */
    fun acceptChallenge(challenge: TeamChallenge, onGameStarted: () -> Unit = {}) {
        if (challenge.status != TeamChallengeStatus.PENDING) return
        val serverUrl = teamServerUrl
        if (serverUrl != null) {
            respondToServerChallenge(challenge, serverUrl, accept = true, onGameStarted = onGameStarted)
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
        startTeamChallenge(accepted)
        onGameStarted()
    }

    /**
     * Same flow as acceptChallenge, but with DECLINED and no game start.
     */
    fun declineChallenge(challenge: TeamChallenge) {
        if (challenge.status != TeamChallengeStatus.PENDING) return
        val serverUrl = teamServerUrl
        if (serverUrl != null) {
            respondToServerChallenge(challenge, serverUrl, accept = false)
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

    /**
     * Shared by accept and decline for server teams. It reads the session and then hands off to
     * the suspending overload.
     */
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
            respondToServerChallenge(serverUrl, session, challenge, accept, onGameStarted)
        }
    }

    /**
     * Any running server move submission is cancelled before the board is replaced, so it cannot
     * act on the new game.
     */
    fun startTeamChallenge(challenge: TeamChallenge) {
        cancelBot()
        serverMoveJob?.cancel()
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
            if (challenge.challengerId == localMemberId) ChessColor.WHITE else ChessColor.BLACK
        } else {
            null
        }
        beginNewRecord()
        // Saved right after beginNewRecord; saveCurrentGame lets a team game with a challenge id
        // through even with no moves, so the new game appears in history at once.
        saveCurrentGame()
        clearAnalysis()
        revision++
    }

    /**
     * Reuses the current directGameId so a reconnect resumes the same game. A finished game under
     * that id is dropped first, so a new id is made.
     */
    internal fun startHostDirectGame(opponentId: String, opponentName: String) {
        val team = team ?: return
        val previousDirectGameId = directGameId
        if (previousDirectGameId != null &&
            activeChallengeId == previousDirectGameId &&
            isFinishedStatus(chess.status)
        ) {
            directGameId = null
            clearActiveTeamGame()
        }
        // The host creates the game id and sends it in game_start; the peer adopts it, so both
        // sides save under the same challenge id.
        val gameId = directGameId ?: "face-to-face-${UUID.randomUUID()}".also { directGameId = it }
        val localName = team.members.firstOrNull { it.id == localMemberId }?.displayName.orEmpty().ifBlank { "白方" }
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

    /**
     * If this team and game id are already on the board and unfinished, only the opponent name and
     * peer id are refreshed before re-entering. This avoids resetting a game in progress after a
     * reconnect.
     */
    private fun startDirectFaceToFaceGame(gameId: String, opponentId: String, opponentName: String) {
        val team = team ?: return
        if (activeTeamId == team.id && activeChallengeId == gameId && !isFinishedStatus(chess.status)) {
            if (opponentName.isNotBlank() && opponentName != "对手") {
                activeTeamBlackName = opponentName
            }
            if (opponentId.isNotBlank()) connectedPeerId = opponentId
            enterDirectGameBoard()
            return
        }
        // The local member is stored as challenger, so startTeamChallenge gives the host white
        // when linked.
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

    /**
     * Resets peer readiness so a game_ready from an earlier pairing is not reused.
     */
    private fun beginDirectPairing() {
        directPeerReady = false
        directPairingState = DirectPairingState.Connecting
        teamMessage = "正在连接对手，进入棋局后会等待双方就绪"
    }

    private fun enterDirectGameBoard() {
        // The epoch advances unless pairing is already Entering, WaitingPeer or Ready; repeated calls
        // in those states reuse the current epoch.
        val wasAlreadyLoading = directPairingState == DirectPairingState.Entering ||
            directPairingState == DirectPairingState.WaitingPeer ||
            directPairingState == DirectPairingState.Ready
        if (directPairingState != DirectPairingState.Ready) {
            directPairingState = DirectPairingState.Entering
        }
        if (!wasAlreadyLoading) {
            directGameEpoch += 1
        }
        // game_ready is sent on every entry, so a peer that arrives later still learns this device
        // is on the board.
        sendDirect(
            JSONObject()
                .put("type", "game_ready")
                .put("challengeId", directGameId.orEmpty())
                .put("memberId", localMemberId)
        )
        // If the peer's game_ready already arrived, both sides are ready and waiting is skipped.
        if (directPeerReady) {
            markDirectGameReady()
            return
        }
        // Trace from Connected: the state becomes Entering, the epoch goes up by one, game_ready
        // is sent, and with no peer readiness the state ends at WaitingPeer.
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

    private fun isFinishedStatus(status: ChessStatus): Boolean =
        status in setOf(
            ChessStatus.PLAYER_WON,
            ChessStatus.BOT_WON,
            ChessStatus.WHITE_WON,
            ChessStatus.BLACK_WON,
            ChessStatus.DRAW
        )

    /**
     * Only unfinished games of the loaded face-to-face team can be resumed. Server teams and other
     * teams return false.
     */
    fun resumeTeamGame(record: ChessGameRecord): Boolean {
        val team = team ?: return false
        if (teamServerUrl != null || record.teamId != team.id || record.result != null) return false

        // Old local two-player records are replayed as TEAM_BATTLE so the rebuilt game's mode
        // matches the board it is loaded into.
        val resumeRecord = if (record.mode == ChessGameMode.LOCAL_TWO_PLAYER) {
            record.copy(mode = ChessGameMode.TEAM_BATTLE)
        } else {
            record
        }
        val nextGame = buildReplayGame(resumeRecord, resumeRecord.moves.size)
        // A replay that stops early means a stored move is no longer legal; the game is refused
        // rather than loaded short.
        if (nextGame.moveCount != record.moves.size) {
            teamMessage = "这局棋谱无法恢复，请稍后重试"
            return false
        }

        val challenge = team.challenges.firstOrNull { it.id == record.challengeId }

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
        // The online color is set only over a live link. The record's challenge is checked first,
        // then the local display name, as in ongoingTeamGames.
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
                when {
                    record.whitePlayer == localName -> ChessColor.WHITE
                    record.blackPlayer == localName -> ChessColor.BLACK
                    else -> null
                }
            }
        } else {
            null
        }
        // The record's id, creation time and favorite flag are carried over, so later saves update
        // the same record instead of creating a new one.
        currentRecordId = record.id
        currentRecordCreatedAt = record.createdAt
        currentRecordFavorite = record.isFavorite
        currentRecordDeleted = false

        clearAnalysis()
        revision++
        return true
    }

    /**
     * A bot game must have the local member as white and the literal id "bot_stockfish" as black;
     * any other pairing is refused before the board changes.
     */
    internal fun startServerBotGame(challenge: TeamChallenge, serverGame: TeamServerGame): Boolean {
        if (serverGame.whiteId != localMemberId || serverGame.blackId != "bot_stockfish") {
            teamMessage = "服务器返回的机器人对局棋手不匹配"
            return false
        }
        return startServerTeamGame(challenge, serverGame, isBotGame = true)
    }

    /**
     * Refuses games in which the local member is neither player. Team fields are set before the
     * board is rebuilt, and the server fields are rolled back if the server moves cannot be
     * replayed.
     */
    internal fun startServerTeamGame(challenge: TeamChallenge, serverGame: TeamServerGame, isBotGame: Boolean = false): Boolean {
        val color = when (localMemberId) {
            serverGame.whiteId -> ChessColor.WHITE
            serverGame.blackId -> ChessColor.BLACK
            else -> null
        }
        if (color == null) {
            teamMessage = "服务器返回的对局棋手不匹配"
            return false
        }

        // The game goes into serverTeamGames before the board is rebuilt, so the list holds it
        // even if the start fails.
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
        // restoreServerGame replaces chess and recordedMoves only when every server move replays
        // and the position matches.
        if (!restoreServerGame(serverGame)) {
            activeServerGameId = null
            activeServerBotGame = false
            activeOnlineColor = null
            teamMessage = "服务器棋局与 App 规则不一致，无法开始对战"
            return false
        }
        clearAnalysis()
        saveCurrentGame()
        teamMessage = if (serverGame.blackId == "bot_stockfish") "已开始与 Stockfish 对战" else "已进入团队对局"
        revision++
        return true
    }

    /**
     * Only for server teams and games whose status is "active". The challenge is found by server
     * game id, then by white and black ids, then synthesized.
     */
    fun resumeServerTeamGame(serverGame: TeamServerGame): Boolean {
        val team = team ?: return false
        if (teamServerUrl == null || serverGame.status != "active") return false
        val challenge = team.challenges.firstOrNull { it.serverGameId == serverGame.id }
            ?: team.challenges.firstOrNull { it.challengerId == serverGame.whiteId && it.challengedId == serverGame.blackId }
            ?: fallbackChallenge(serverGame)
        // The adopted challenge is stored only if its id is new, so a known challenge is not
        // rewritten here.
        val adopted = challenge.copy(status = TeamChallengeStatus.ACCEPTED, serverGameId = serverGame.id)
        if (team.challenges.none { it.id == adopted.id }) {
            teamRepository.addChallenge(adopted)
            refreshTeam()
        }
        rememberServerGame(serverGame)
        return startServerTeamGame(adopted, serverGame, isBotGame = serverGame.blackId == "bot_stockfish")
    }

    internal fun startServerEventSync() {
        // Stop any earlier loop and stream first, so one ViewModel never runs two event loops. The
        // state stays null (unknown) until the first connection attempt ends, and also if an early
        // return below leaves no loop running.
        serverEventsJob?.cancel()
        serverEventStream?.close()
        teamServerConnected = null
        val teamId = team?.id ?: return
        val serverUrl = teamServerUrl ?: return
        val session = teamRepository.loadServerSession(serverUrl) ?: return
        val client = TeamServerClient(serverUrl, session.serverPublicKeyHash)
        // The loop runs on IO; UI state changes are switched to Main, and each event is relaunched
        // on viewModelScope.
        serverEventsJob = viewModelScope.launch(Dispatchers.IO) {
            try {
                // Reconnect with exponential backoff while this team and server stay selected.
                var reconnectDelayMillis = 1_000L
                // The loop ends when the job is cancelled or the user switches team or server,
                // which also makes a stale loop stop.
                while (isActive && team?.id == teamId && teamServerUrl == serverUrl) {
                    var stream: TeamServerEventStream? = null
                    try {
                        // The open stream is published so startServerEventSync and onCleared can
                        // close it from outside and unblock readEvents.
                        stream = client.openTeamEvents(session, teamId).also { serverEventStream = it }
                        if (team?.id == teamId && teamServerUrl == serverUrl) {
                            withContext(Dispatchers.Main) { connectTeamServer() }
                        }
                        reconnectDelayMillis = 1_000L
                        // readEvents blocks until the stream ends or fails; either way the finally
                        // block closes the stream and reports the disconnect.
                        stream.readEvents { event ->
                            if (isActive) {
                                viewModelScope.launch { applyTeamServerEvent(client, session, teamId, event) }
                            }
                        }
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        // Connection failed; retry after the current backoff delay.
                    } finally {
                        // The shared reference is cleared only if it still points at this stream,
                        // so a newer loop's stream is left alone.
                        stream?.close()
                        if (serverEventStream === stream) {
                            serverEventStream = null
                        }
                        if (team?.id == teamId && teamServerUrl == serverUrl) {
                            withContext(Dispatchers.Main) { disconnectTeamServer() }
                        }
                    }
                    if (!isActive) {
                        break
                    }
                    // After a drop, a one-off team fetch fills in changes missed while
                    // disconnected; if it fails, the loop just goes on to the delay.
                    runCatching { client.getTeam(session, teamId) }.onSuccess { snapshot ->
                        withContext(Dispatchers.Main) {
                            applyTeamServerSnapshot(session, teamId, snapshot)
                        }
                    }
                    // Backoff doubles up to 30 seconds and resets after a successful open: 1 s, 2
                    // s, 4 s, 8 s, 16 s, then 30 s, since 32 s is capped.
                    delay(reconnectDelayMillis)
                    reconnectDelayMillis = minOf(reconnectDelayMillis * 2, 30_000L)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                withContext(Dispatchers.Main) { reportTeamSyncFailure(this@ChessViewModel, error) }
            }
        }
    }

    /**
     * Events for a team other than the loaded one are ignored, which covers events still arriving
     * after a team switch.
     */
    internal fun applyServerEvent(
        client: TeamServerClient,
        session: TeamServerSession,
        teamId: String,
        event: TeamServerEvent
    ) {
        if (team?.id != teamId) {
            return
        }
        when (event.type) {
            "game.started", "game.move", "game.finished" -> {
                applyServerGameEvent(client.parseGame(event.data))
            }

            "challenge.created", "challenge.updated" -> {
                val challenge = client.parseChallenge(event.data)
                teamRepository.addChallenge(toLocalChallenge(challenge))
                refreshTeam()
            }

            "team.snapshot" -> {
                applyServerSnapshot(session, teamId, client.parseTeam(event.data))
            }

            "team.member_joined" -> {
                refreshServerTeam()
            }

            "team.member_left" -> {
                // A member_left event about the local user does not trigger a refresh; other
                // departures refresh the team.
                val leftUserId = event.data.optJSONObject("user")?.optString("id")
                if (leftUserId != session.userId) {
                    refreshServerTeam()
                }
            }
        }
    }

    /**
     * Both the loaded team and the snapshot must match teamId. The snapshot is stored before the
     * active game is checked, so the team lists are current either way.
     */
    internal fun applyServerSnapshot(
        session: TeamServerSession,
        teamId: String,
        snapshot: TeamServerSnapshot
    ) {
        val team = team ?: return
        if (team.id != teamId || snapshot.id != teamId) {
            return
        }
        teamRepository.saveServerTeam(TeamServerJoinResult(session, snapshot))
        serverTeamGames = snapshot.games
        refreshTeam()
        val activeId = activeServerGameId
        if (activeId != null) {
            val serverGame = snapshot.games.firstOrNull { it.id == activeId }
            // The board only moves forward: a server game with more plies than the local board is
            // restored, while an equal or lower ply is ignored.
            if (serverGame != null && serverGame.ply > chess.moveCount) {
                if (restoreServerGame(serverGame)) {
                    saveCurrentGame()
                    revision += 1
                }
            }
            return
        }
        // With no game on the board, the first active game involving the session user gets a local
        // challenge, so it appears among resumable games.
        val activeGame = snapshot.games
            .firstOrNull {
                it.status == "active" &&
                    (it.whiteId == session.userId || it.blackId == session.userId)
            }
            ?: return
        cacheServerGameChallenge(activeGame, snapshot)
    }

    /**
     * Ignores games of other teams and games without the local member. Every other game updates
     * serverTeamGames, even if it is not on the board.
     */
    private fun applyServerGameEvent(game: TeamServerGame) {
        if (team?.id != game.teamId) {
            return
        }
        if (localMemberId !in setOf(game.whiteId, game.blackId)) {
            return
        }

        rememberServerGame(game)

        val activeId = activeServerGameId
        if (activeId == null) {
            if (game.status == "active") {
                cacheServerGameChallenge(game)
            }
            return
        }
        // Only the board's game is applied, and only when the server is ahead, so the echo of the
        // local player's own move does not rebuild the board.
        if (activeId != game.id || game.ply <= chess.moveCount) {
            return
        }
        if (restoreServerGame(game)) {
            saveCurrentGame()
            revision += 1
        }
    }

    private val serverGamesByPlyThenId =
        ServerGameIdThenDescendingComparator(ServerGamePlyDescendingComparator())

    /**
     * Replaces any entry with the same id, so the list holds one copy of each game, sorted with
     * the comparator above.
     */
    private fun rememberServerGame(game: TeamServerGame) {
        serverTeamGames = (serverTeamGames.filterNot { it.id == game.id } + game)
            .sortedWith(serverGamesByPlyThenId)
    }

    /**
     * Prefers the snapshot's challenge for this game, then local challenges by server game id or
     * by player ids, and finally a synthesized one.
     */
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
        // Skips the write when the found challenge already has ACCEPTED and this server game id
        // and is stored.
        if (updated == local && current.challenges.any { it.id == updated.id }) return
        teamRepository.addChallenge(updated)
        refreshTeam()
    }

    /**
     * Member display names replace server names when known. A server status other than accepted or
     * declined becomes PENDING, and an existing local recordId is kept.
     */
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

    /**
     * The prefixed id keeps synthesized challenges apart from real challenge ids; white is stored
     * as challenger and black as challenged.
     */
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

    /**
     * Allowed once at a time; the flag stays set until the suspending overload clears it. The bot
     * member is found by its flag or by the literal bot id.
     */
    private fun rematchServerBotGame() {
        if (serverBotRematchInProgress) return
        val current = team ?: run {
            teamMessage = "团队信息不可用，无法重新开始机器人对局"
            return
        }
        val human = current.members.firstOrNull { it.id == localMemberId }
        val bot = current.members.firstOrNull { it.isBot || it.id == "bot_stockfish" }
        val serverUrl = teamServerUrl
        val session = serverUrl?.let { teamRepository.loadServerSession(it) }
        if (human == null || bot == null || serverUrl == null || session == null) {
            teamMessage = "服务器会话已失效，请重新扫码加入团队"
            return
        }

        cancelBot()
        serverMoveJob?.cancel()
        saveCurrentGame()
        serverBotRematchInProgress = true
        teamMessage = "正在重新开始与 ${bot.displayName} 的对局…"

        viewModelScope.launch { rematchServerBotGame(this, current, human, bot, serverUrl, session) }
    }

    /**
     * Messages are told apart by their type string; unknown types are ignored.
     */
    internal suspend fun handleDirectMessage(message: JSONObject) {
        when (message.optString("type")) {
            "hello" -> {
                val current = team ?: return
                // A peer is accepted if it shows this team's id and invite code, or, for a team
                // without a server, whenever a direct link is active.
                val sameTeam = message.optString("teamId") == current.id &&
                    message.optString("inviteCode") == current.inviteCode
                // Without a team server, any nearby peer on the direct transport is accepted.
                val canAcceptAnyNearby = teamServerUrl == null && directTransport != null
                if (!sameTeam && !canAcceptAnyNearby) return
                // A blank member id is replaced by one derived from the sent team id, so the peer
                // still gets a member entry.
                val remoteId = message.optString("memberId").ifBlank { "peer-${message.optString("teamId")}" }
                val remoteName = message.optString("memberName").ifBlank { "附近棋友" }
                connectedPeerId = remoteId
                lanConnected = true
                // Only the joining side shows Connected; states that are further along are not set
                // back.
                if (!directHost && directPairingState != DirectPairingState.Ready && directPairingState != DirectPairingState.WaitingPeer) {
                    directPairingState = DirectPairingState.Connected
                }
                teamMessage = "双方已连接，正在进入下棋页面"
                teamRepository.addOrUpdateMember(
                    TeamMember(
                        id = remoteId,
                        displayName = remoteName,
                        isOnline = true,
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
                // Only the host answers hello by starting the game, so one game_start is sent per
                // handshake.
                if (directHost) {
                    startHostDirectGame(remoteId, remoteName)
                }
            }

            "team_snapshot" -> {
                // Applied only when the team id and invite code match. The peer is stored as owner
                // when its id equals the sent ownerId.
                val current = team ?: return
                if (message.optString("teamId") != current.id || message.optString("inviteCode") != current.inviteCode) return
                message.optString("memberId").takeIf { it.isNotBlank() }?.let { peerId ->
                    teamRepository.addOrUpdateMember(
                        TeamMember(
                            id = peerId,
                            displayName = message.optString("memberName").ifBlank { "团队棋友" },
                            isOwner = peerId == message.optString("ownerId"),
                            isOnline = true,
                        )
                    )
                }
                // A team still carrying one fixed default name is renamed to the face-to-face name
                // once a snapshot arrives.
                if (current.name == "棋友团队") {
                    teamRepository.save(current.copy(name = "面对面下棋"))
                }
                refreshTeam()
            }

            "challenge_response" -> {
                // Challenges this device does not know are ignored. An acceptance starts the game
                // here too, since the accepting peer has already started it.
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
                // A game_start without an id is ignored. An unknown challenge is built from the
                // message, and a known one is stored again only if it is not yet ACCEPTED.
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
                // A restart happens only when the board is not already this unfinished game, so a
                // repeated game_start does not wipe moves.
                if (activeTeamId != current.id || activeChallengeId != challengeToStart.id || isFinishedStatus(chess.status)) {
                    startTeamChallenge(challengeToStart)
                }
                enterDirectGameBoard()
            }

            "game_ready" -> {
                // A blank id is accepted, as is any id when no game id is set yet.
                val gameId = message.optString("challengeId")
                if (gameId.isNotBlank() && directGameId != null && gameId != directGameId) return
                directPeerReady = true
                // Before the board is entered, only directPeerReady is set; enterDirectGameBoard
                // picks it up later.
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

    /**
     * A move for the board's challenge is played only when it is the remote side's turn and the
     * UCI string matches a legal move.
     */
    private fun applyRemoteMove(message: JSONObject) {
        val challengeId = message.optString("challengeId").ifBlank { null } ?: return
        if (challengeId == activeChallengeId) {
            // Without an online color the board is shared on one device, so remote moves are
            // ignored.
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
        if (game.moveCount != record.moves.size) return
        val uci = message.optString("uci")
        val move = game.legalMoves(game.turn).firstOrNull { it.uciNotation == uci } ?: return
        if (!game.playLocalMove(move)) return
        // The stored record gets the move and, if the game ended, its result; saveRecord then
        // marks the challenge completed.
        saveRecord(record.copy(moves = record.moves + uci, result = gameResult(game)))
        revision += 1
    }

    /**
     * Needs a server url, active server game and session. A newer submission cancels the previous
     * one.
     */
    private fun submitServerMove(uci: String, expectedPly: Int) {
        val serverUrl = teamServerUrl
        val gameId = activeServerGameId
        val session = serverUrl?.let { teamRepository.loadServerSession(it) }
        if (serverUrl == null || gameId == null || session == null) {
            teamMessage = "服务器会话已失效，请重新扫码加入团队"
            return
        }

        // The board at submission time is captured, so the handler can tell whether chess was
        // replaced while the request ran.
        val gameAtSubmission = chess
        serverMoveJob?.cancel()
        serverMoveJob = viewModelScope.launch {
            submitServerMove(serverUrl, session, gameId, uci, expectedPly, gameAtSubmission)
        }
    }

    /**
     * Rebuilds the game on a fresh board and replaces chess only if every step checks out; any
     * failure leaves the live board untouched.
     */
    internal fun restoreServerGame(serverGame: TeamServerGame): Boolean {
        val rebuilt = ChessGame(difficulty, ChessGameMode.TEAM_BATTLE)
        val replayMoves = serverGame.moves.sortedBy { it.ply }
        // Sorted plies must run 1, 2, 3 with no gaps. For example, plies 1 and 3 fail at index 1,
        // which expects 2.
        replayMoves.forEachIndexed { index, record ->
            if (record.ply != index + 1) return false
            val legal = rebuilt.legalMoves(rebuilt.turn).firstOrNull { it.uciNotation == record.uci }
                ?: return false
            if (!rebuilt.playLocalMove(legal)) return false
        }
        if (rebuilt.moveCount != serverGame.ply) return false
        // A non-blank server FEN must equal the rebuilt position, so boards that differ in rule
        // handling are refused.
        if (serverGame.fen.isNotBlank() && rebuilt.fen() != serverGame.fen) return false

        chess = rebuilt
        recordedMoves.clear()
        recordedMoves.addAll(replayMoves.map { it.uci })
        return true
    }

    /**
     * A blank id gives null; other missing fields become empty strings, fixed fallback names or
     * zero createdAt.
     */
    private fun JSONObject.toChallenge(): TeamChallenge? {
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

    /**
     * Both the full list and the selected team are reloaded from the repository after every
     * change.
     */
    internal fun refreshTeam() {
        teams = teamRepository.loadAll()
        team = teamRepository.load()
    }

    /**
     * Resets only team-game fields; the board and recordedMoves are left for the caller.
     */
    internal fun clearActiveTeamGame() {
        serverMoveJob?.cancel()
        activeServerGameId = null
        activeServerBotGame = false
        activeTeamId = null
        activeChallengeId = null
        activeOnlineColor = null
        activeTeamWhiteName = "白方"
        activeTeamBlackName = "黑方"
    }

    /**
     * With no Bluetooth link set, every message goes to the LAN transport.
     */
    private fun sendDirect(message: JSONObject) {
        if (directTransport == TeamInviteTransport.BLUETOOTH) {
            bluetoothTransport.send(message)
        } else {
            lanTransport.send(message)
        }
    }

    /**
     * Closes both transports and resets every direct-pairing field, so callers can use it to leave
     * pairing from any state.
     */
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

    /**
     * Returns null on success or an error message. The imported record is stored and history is
     * reloaded.
     */
    fun importPgn(text: String): String? {
        val id = nextRecordId()
        // The new id also serves as the record's createdAt.
        return runCatching { PgnCodec.importGame(text, id, id) }
            .onSuccess { record ->
                historyRepository.upsert(record)
                gameHistory = historyRepository.load()
            }
            .fold(
                onSuccess = { null },
                onFailure = { it.message?.takeIf { m -> m.isNotBlank() } ?: "PGN 格式不正确，请检查棋谱" },
            )
    }

    // --- Stockfish ---

    fun analyzePosition(fen: String, whiteToMove: Boolean, targetKey: String) {
        // Without the engine ready, any old analysis is cleared and nothing runs.
        if (stockfishDownloadState != StockfishDownloadState.Ready) {
            clearAnalysis()
            return
        }
        // A request for the same key is skipped while it is loading or already has a result.
        if (analysisKey == targetKey && (analysisState.loading || analysisState.analysis != null)) return
        analysisKey = targetKey
        analysisState = ChessAnalysisState(loading = true)
        analysisJob?.cancel()
        analysisJob = viewModelScope.launch {
            val result = withContext(Dispatchers.Default) {
                analyzeFen(fen)
            }
            if (!isActive || analysisKey != targetKey) return@launch
            // The engine score is taken from the side to move and turned to white's view. For
            // example, with black to move, 80 becomes -80 and a mate in 3 becomes -3. A null
            // result gives score 0 and no mate.
            val whiteScore = result?.let { if (whiteToMove) it.scoreCp else -it.scoreCp } ?: 0
            val whiteMate = result?.mateIn?.let { if (whiteToMove) it else -it }
            analysisState = ChessAnalysisState(
                loading = false,
                analysis = result,
                whitePerspectiveCp = whiteScore,
                whitePerspectiveMateIn = whiteMate,
            )
        }
    }

    // --- 复盘 ---

    fun startReplay(record: ChessGameRecord) {
        // Replay starts at ply 0 on its own game object, separate from the live board.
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

    /**
     * The target is clamped to the record's move count, for example ply 3 with delta -5 gives 0.
     * Forward steps apply only the new moves; backward steps rebuild from the start.
     */
    fun stepReplay(delta: Int) {
        val record = replayRecord ?: return
        val target = (replayPly + delta).coerceIn(0, record.moves.size)
        if (target == replayPly) return
        clearAnalysis()
        replayGame = if (target > replayPly) {
            replayGame?.also { g -> for (i in replayPly until target) applyRecordedMove(g, record.moves[i]) }
                ?: buildReplayGame(record, target)
        } else {
            buildReplayGame(record, target)
        }
        replayPly = target
        replayRevision += 1
        // Reaching the last move ends playback, which also ends the loop in toggleReplayPlayback.
        if (replayPly >= record.moves.size) replayPlaying = false
    }

    fun toggleReplayPlayback() {
        if (replayPlaying) {
            stopReplay()
            return
        }
        val record = replayRecord ?: return
        // Starting playback at the end first rewinds to the opening position.
        if (replayPly >= record.moves.size) {
            replayPly = 0
            replayGame = buildReplayGame(record, 0)
            clearAnalysis()
            replayRevision += 1
        }
        replayPlaying = true
        // Steps one move every REPLAY_MOVE_INTERVAL_MS until the end or until stopReplay cancels
        // the job.
        replayJob = viewModelScope.launch {
            while (isActive && replayPly < record.moves.size) {
                delay(REPLAY_MOVE_INTERVAL_MS)
                stepReplay(1)
            }
            replayPlaying = false
        }
    }

    // --- 删除 ---

    fun deleteGame(record: ChessGameRecord) {
        historyRepository.delete(record.id)
        gameHistory = historyRepository.load()
        // Deleting the running game's record stops saveCurrentGame from storing it again.
        if (record.id == currentRecordId) currentRecordDeleted = true
        if (replayRecord?.id == record.id) exitReplay()
    }

    /**
     * The running game and any open replay take the new favorite flag, so a later save or view
     * keeps it.
     */
    fun toggleFavorite(record: ChessGameRecord) {
        val updated = record.copy(isFavorite = !record.isFavorite)
        historyRepository.upsert(updated)
        gameHistory = historyRepository.load()
        if (record.id == currentRecordId) {
            currentRecordFavorite = updated.isFavorite
        }
        replayRecord?.takeIf { it.id == record.id }?.let { replayRecord = updated }
    }

    /**
     * The session and board are captured at schedule time and passed on, so the bot reply can be
     * matched to the game it was asked for.
     */
    private fun scheduleBot() {
        botJob?.cancel()
        val session = gameSession
        val game = chess
        botJob =
            viewModelScope.launch {
                // A newer session means the game was replaced or reset; its bot reply is dropped.
                if (session != gameSession) return@launch
                runScheduledBot(this@ChessViewModel, session, game)
            }
    }

    /**
     * Plays the first ply moves of the record from the start. A move that fails is skipped, so
     * callers compare moveCount with the expected count.
     */
    private fun buildReplayGame(
        record: ChessGameRecord,
        ply: Int,
    ): ChessGame {
        val game = ChessGame(record.difficulty, record.mode)
        for (uci in record.moves.take(ply)) {
            applyRecordedMove(game, uci)
        }
        return game
    }

    private fun applyRecordedMove(
        game: ChessGame,
        uci: String,
    ): Boolean {
        val move = game.legalMoves(game.turn).firstOrNull { it.uciNotation == uci } ?: return false
        // In computer records white moves through playPlayerMove and black through playBotMove,
        // matching how the live game played them.
        return if (game.mode.isTwoPlayer) {
            game.playLocalMove(move)
        } else if (game.turn == ChessColor.WHITE) {
            game.playPlayerMove(move)
        } else {
            game.playBotMove(move)
        }
    }

    /**
     * Raising gameSession makes any bot coroutine already running drop its result.
     */
    private fun cancelBot() {
        gameSession += 1
        botJob?.cancel()
        botJob = null
    }

    private fun beginNewRecord() {
        currentRecordId = nextRecordId()
        currentRecordCreatedAt = currentRecordId
        currentRecordFavorite = false
        currentRecordDeleted = false
    }

    /**
     * The id is the current time, but always above the newest stored id. For example, with now
     * 5000 and the newest id 5000, it returns 5001.
     */
    private fun nextRecordId(): Long = maxOf(System.currentTimeMillis(), gameHistory.maxOfOrNull { it.id }?.plus(1) ?: 0L)

    internal fun saveCurrentGame() {
        if (currentRecordDeleted) return
        // Empty games are not saved unless a team game has a challenge id, so team challenges are
        // recorded from their first ply.
        if (recordedMoves.isEmpty() && (activeTeamId == null || activeChallengeId == null)) return
        saveRecord(currentGameRecord())
    }

    private fun saveRecord(record: ChessGameRecord) {
        historyRepository.upsert(record)
        gameHistory = historyRepository.load()
        val challengeId = record.challengeId
        val result = record.result
        // A finished record tied to a challenge marks that challenge COMPLETED with the record id,
        // once.
        if (challengeId != null && result != null) {
            val challenge = team?.challenges?.firstOrNull { it.id == challengeId }
            if (challenge != null && challenge.status != TeamChallengeStatus.COMPLETED) {
                teamRepository.updateChallenge(
                    challenge.copy(status = TeamChallengeStatus.COMPLETED, recordId = record.id),
                )
                refreshTeam()
            }
        }
    }

    private fun gameResult(game: ChessGame): ChessStatus? =
        when (game.status) {
            ChessStatus.PLAYER_WON, ChessStatus.BOT_WON, ChessStatus.WHITE_WON, ChessStatus.BLACK_WON, ChessStatus.DRAW -> {
                game.status
            }

            else -> {
                null
            }
        }

    /**
     * Cancels any running analysis and clears its key, so a late result is dropped.
     */
    private fun clearAnalysis() {
        analysisJob?.cancel()
        analysisJob = null
        analysisKey = null
        analysisState = ChessAnalysisState()
    }

    private fun stopReplay() {
        replayJob?.cancel()
        replayJob = null
        replayPlaying = false
    }

    /**
     * Created lazily on IO under the lock, so concurrent callers share one engine.
     */
    internal suspend fun stockfish(): StockfishEngine =
        withContext(Dispatchers.IO) {
            synchronized(stockfishLock) {
                stockfishEngine ?: StockfishEngine(getApplication()).also { stockfishEngine = it }
            }
        }


    /**
     * The running game is saved before the transports and event stream close; the engine is closed
     * under the same lock that guards its creation.
     */
    override fun onCleared() {
        cancelBot()
        serverMoveJob?.cancel()
        stopReplay()
        saveCurrentGame()
        analysisJob?.cancel()
        stockfishDownloadJob?.cancel()
        synchronized(stockfishLock) {
            stockfishEngine?.close()
            stockfishEngine = null
        }
        stopDirectTransport()
        serverEventsJob?.cancel()
        serverEventStream?.close()
        super.onCleared()
    }

    private companion object {
        /**
         * Delay between moves during replay playback, in milliseconds.
         */
        const val REPLAY_MOVE_INTERVAL_MS = 1500L
    }
}
