package com.pellavel.chess.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pellavel.chess.domain.ChessColor
import com.pellavel.chess.domain.ChessGame
import com.pellavel.chess.domain.ChessGameRecord
import com.pellavel.chess.domain.ChessStatus
import com.pellavel.chess.domain.TeamChallengeStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// This file is part 9 of 9 of the ChessViewModel class. It holds the later members that
// manage favourites, bot turns, recorded games, replays, analysis and engine lifetime.
// Members used here but declared in the other parts:
//   private val activeTeamId: String?
//   var gameHistory: List<ChessGameRecord> (private set)
//   val team: ChessTeam?
//   var replayRecord: ChessGameRecord? (private set)
//   var replayPlaying: Boolean (private set)
//   var analysisState: ChessAnalysisState (private set)
//   fun currentGameRecord(): ChessGameRecord
//   fun refreshTeam()
//   fun stopDirectTransport()
internal class ChessViewModel(
    application: Application,
    private val historyRepository: GameHistoryRepository,
    private val teamRepository: TeamRepository,
    private val recordedMoves: List<String>,
) : AndroidViewModel(application) {
    private val stockfishLock = Any()

    private var chess: ChessGame

    private var activeChallengeId: String? = null

    private var currentRecordId = 0L

    private var currentRecordCreatedAt = 0L

    private var currentRecordDeleted = false

    private var currentRecordFavorite = false

    private var analysisJob: Job? = null

    private var analysisKey: String? = null

    private var botJob: Job? = null

    private var gameSession = 0L

    private var replayJob: Job? = null

    private var serverEventStream: TeamServerEventStream? = null

    private var serverEventsJob: Job? = null

    private var serverMoveJob: Job? = null

    private var stockfishDownloadJob: Job? = null

    fun toggleFavorite(record: ChessGameRecord) {
        val updated = record.copy(isFavorite = !record.isFavorite)
        historyRepository.upsert(updated)
        gameHistory = historyRepository.load()
        // Keeps the live record's flag in step so the next save of the current game carries the
        // new value.
        if (record.id == currentRecordId) {
            currentRecordFavorite = updated.isFavorite
        }
        replayRecord?.takeIf { it.id == record.id }?.let { replayRecord = updated }
    }

    private fun scheduleBot() {
        botJob?.cancel()
        val session = gameSession
        // The game is captured so the bot always plays on the game that scheduled it, even if
        // chess is reassigned before the job runs.
        val game = chess
        botJob =
            viewModelScope.launch {
                // A newer session means the game was replaced or reset; its bot reply is dropped.
                if (session != gameSession) return@launch
                withContext(Dispatchers.Default) { game.playBotTurn() }
                // Checked again after the bot move because cancelBot may bump the session while
                // the bot is thinking; the replaced game must not be saved.
                if (session == gameSession) saveCurrentGame()
            }
    }

    private fun buildReplayGame(
        record: ChessGameRecord,
        ply: Int,
    ): ChessGame {
        val game = ChessGame(record.difficulty, record.mode)
        // A ply of 0 gives the start position, a ply past the end replays every move, and a
        // negative ply makes take throw.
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
        // In bot modes, White's moves go through the player path and Black's through the bot path,
        // as in live play.
        return if (game.mode.isTwoPlayer) {
            game.playLocalMove(move)
        } else if (game.turn == ChessColor.WHITE) {
            game.playPlayerMove(move)
        } else {
            game.playBotMove(move)
        }
    }

    private fun cancelBot() {
        // Bumping the session invalidates any bot job already past its first session check.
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
     * Keeps ids strictly increasing even if the clock goes back: with a clock of 1000 and a
     * highest id of 1500, the next id is 1501.
     */
    private fun nextRecordId(): Long = maxOf(System.currentTimeMillis(), gameHistory.maxOfOrNull { it.id }?.plus(1) ?: 0L)

    private fun saveCurrentGame() {
        // A deleted record is not brought back by a later save.
        if (currentRecordDeleted) return
        // Nothing is saved when recordedMoves is empty unless both a team and a challenge are
        // active.
        if (recordedMoves.isEmpty() && (activeTeamId == null || activeChallengeId == null)) return
        saveRecord(currentGameRecord())
    }

    private fun saveRecord(record: ChessGameRecord) {
        historyRepository.upsert(record)
        gameHistory = historyRepository.load()
        val challengeId = record.challengeId
        val result = record.result
        if (challengeId != null && result != null) {
            val challenge = team?.challenges?.firstOrNull { it.id == challengeId }
            // The challenge is marked completed only once, so saving a finished game again does
            // not update it again.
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

    private suspend fun stockfish(): StockfishEngine =
        withContext(Dispatchers.IO) {
            // The lock ensures concurrent callers share one engine, created lazily off the main
            // thread.
            synchronized(stockfishLock) {
                stockfishEngine ?: StockfishEngine(getApplication()).also { stockfishEngine = it }
            }
        }

    private var stockfishEngine: StockfishEngine? = null

    override fun onCleared() {
        // The bot is cancelled before saving so an in-flight bot reply cannot save again
        // afterwards.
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

    private companion object
}
