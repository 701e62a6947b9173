package com.pellavel.chess.ui

import android.app.Application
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
import com.pellavel.chess.domain.ChessStatus
import com.pellavel.chess.domain.ChessTeam
import com.pellavel.chess.domain.TeamInviteTransport
import com.pellavel.chess.ui.i18n.Strings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChessViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * A getter, so Strings.system() is called on every access rather than cached.
     */
    private val t: Strings
        get() = Strings.system()

    var revision by mutableIntStateOf(0)
        private set
    var gameMode by mutableStateOf(ChessGameMode.VS_COMPUTER)
        private set
    var difficulty by mutableStateOf(ChessDifficulty.STOCKFISH_BEGINNER)
        private set
    /**
     * Kotlin runs property initializers in declaration order, so gameMode and difficulty must stay
     * declared above this line. Later changes to either of them do not rebuild this game by
     * themselves.
     */
    var chess = ChessGame(difficulty, gameMode)
        private set
    private val stockfishLock = Any()
    private val historyRepository = GameHistoryRepository(application)
    private val recordedMoves = mutableListOf<String>()

    private var currentRecordId = 0L
    private var currentRecordCreatedAt = 0L
    private var currentRecordFavorite = false
    private var currentRecordDeleted = false

    private val teamRepository = TeamRepository(application)

    private val lanTransport = LanChessTransport()
    private var connectedPeerId: String? = null
    private var directHost = false
    private var directPeerReady = false
    private var directGameId: String? = null
    private var activeChallengeId: String? = null
    private val bluetoothTransport = BluetoothChessTransport(application)

    // Direct-pairing interface backing the in-game channel
    var directTransport by mutableStateOf<TeamInviteTransport?>(null)
        private set
    private var activeTeamId by mutableStateOf<String?>(null)
    private var activeTeamWhiteName: String = "白方"
    private var activeTeamBlackName: String = "黑方"
    private var serverTeamGames by mutableStateOf<List<TeamServerGame>>(emptyList())
    private var activeServerGameId: String? = null
    private var activeServerBotGame = false
    private var activeOnlineColor: ChessColor? = null
    private var gameSession = 0L
    private var serverEventStream: TeamServerEventStream? = null
    private var serverEventsJob: Job? = null
    private var serverMoveJob: Job? = null
    private var botJob: Job? = null
    private var stockfishEngine: StockfishEngine? = null
    private var stockfishDownloadJob: Job? = null
    private var analysisJob: Job? = null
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
        private set
    var bluetoothDiscoverable by mutableStateOf(false)
        private set
    var wifiConnected by mutableStateOf(false)
        private set
    var directPairingState by mutableStateOf(DirectPairingState.Idle)
        private set
    var directGameEpoch by mutableIntStateOf(0)
        private set
    var teamMessage by mutableStateOf<String?>(null)
        private set
    var teamServerConnected by mutableStateOf<Boolean?>(null)
        private set
    var serverBotRematchInProgress by mutableStateOf(false)
        private set

    // ---- replay / analysis state ----
    var replayRecord by mutableStateOf<ChessGameRecord?>(null)
        private set
    var replayGame by mutableStateOf<ChessGame?>(null)
        private set
    var replayPly by mutableIntStateOf(0)
        private set
    var replayRevision by mutableIntStateOf(0)
        private set
    var replayPlaying by mutableStateOf(false)
        private set
    private var replayJob: Job? = null
    var analysisState by mutableStateOf(ChessAnalysisState())
        private set
    var stockfishDownloadState by mutableStateOf<StockfishDownloadState>(StockfishDownloadState.Checking)
        private set

    /** Server user id when connected to Team Server, local member id otherwise. */
    val localMemberId: String
        get() = teamRepository.serverUserIdForTeam(team?.id) ?: teamRepository.localMemberId
    /** Server URL for the current team, if any. */
    val teamServerUrl: String?
        get() = teamRepository.serverUrlForTeam(team?.id)
    /** Server public key hash from the stored session for the team's server. */
    val teamServerPublicKeyHash: String?
        get() = teamServerUrl?.let { teamRepository.loadServerSession(it)?.serverPublicKeyHash }
    /**
     * The repository is asked again on every read; the answer is never cached here.
     */
    val canCreateFaceToFaceTeam: Boolean
        get() = teamRepository.canCreateFaceToFaceTeam()

    init {
        gameHistory = historyRepository.load()
        displayName = teamRepository.getDisplayName()
        // Ensure a local face-to-face team exists and reassign orphan records
        val (ftfTeam, orphanIds) = teamRepository.ensureFaceToFaceTeam(displayName)
        if (orphanIds.isNotEmpty()) {
            historyRepository.reassignTeamIds(orphanIds, ftfTeam.id)
            // Reload history so gameHistory shows the reassigned team ids.
            gameHistory = historyRepository.load()
        }
        // The team is loaded only after ensureFaceToFaceTeam, so the face-to-face team already
        // exists.
        team = teamRepository.load()
        teams = teamRepository.loadAll()
        startServerEventSync()
        // Each callback hands its work to viewModelScope, so the handlers run in that scope and
        // stop when the ViewModel is cleared.
        lanTransport.onConnected = { viewModelScope.launch { onLanConnected() } }
        lanTransport.onDisconnected = { viewModelScope.launch { onLanDisconnected() } }
        lanTransport.onMessage = { message -> viewModelScope.launch { onLanMessage(message) } }
        // Bluetooth reuses the LAN callbacks, so both transports feed the same handlers. These
        // lines must stay after the LAN callbacks are assigned, or they would copy nulls.
        bluetoothTransport.onConnected = lanTransport.onConnected
        bluetoothTransport.onDisconnected = lanTransport.onDisconnected
        bluetoothTransport.onMessage = lanTransport.onMessage
        bluetoothTransport.onError = { message -> viewModelScope.launch { onBluetoothError(message) } }
        beginNewRecord()
        refreshWifiConnected()
        // Resolve the initial Stockfish download state unless it was already changed.
        viewModelScope.launch {
            // The network probe runs on the IO dispatcher. The state may change while it runs,
            // which is why the result only replaces Checking.
            val networksAvailable = withContext(Dispatchers.IO) {
                networksAvailable(getApplication<Application>().applicationContext)
            }
            if (stockfishDownloadState is StockfishDownloadState.Checking) {
                stockfishDownloadState =
                    if (networksAvailable) StockfishDownloadState.Ready else StockfishDownloadState.NotDownloaded
            }
        }
    }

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

    /**
     * Unlike isTeamGameActive, this stays true after the team game reaches a finished status.
     */
    val isTeamGameBoard get() = activeTeamId != null
    fun isDirectPairingInProgress() =
        directPairingState == DirectPairingState.Connecting ||
            directPairingState == DirectPairingState.Connected ||
            directPairingState == DirectPairingState.Entering ||
            directPairingState == DirectPairingState.WaitingPeer
    /**
     * Covers the same states as isDirectPairingInProgress except WaitingPeer, so waiting for the
     * peer counts as in progress without showing the overlay.
     */
    val showsDirectPairingOverlay get() = directPairingState == DirectPairingState.Connecting ||
        directPairingState == DirectPairingState.Connected ||
        directPairingState == DirectPairingState.Entering
    /**
     * This is null when the current team is not the active one, or when the team name is blank.
     */
    val activeTeamName get() = activeTeamId?.let { id -> team?.takeIf { it.id == id }?.name?.takeIf { it.isNotBlank() } }

    private companion object {
        const val REPLAY_MOVE_INTERVAL_MS = 1500L
    }
}
