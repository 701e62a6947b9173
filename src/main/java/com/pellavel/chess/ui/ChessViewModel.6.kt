package com.pellavel.chess.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pellavel.chess.domain.ChessGame
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChessViewModel(
    application: Application
) : AndroidViewModel(application) {

    private var chess: ChessGame
    private val teamRepository: TeamRepository

    private var serverEventsJob: Job? = null
    private var serverEventStream: TeamServerEventStream? = null
    private var activeServerGameId: String? = null

    internal fun startServerEventSync() {
        // Stop any earlier loop and stream first, so one ViewModel never runs two event loops. The
        // state stays null (unknown) until a connection opens, and also if an early return below
        // leaves no loop running.
        serverEventsJob?.cancel()
        serverEventStream?.close()
        setTeamServerConnected(null)
        val team = getTeam() ?: return
        val serverUrl = getTeamServerUrl() ?: return
        val session = teamRepository.loadServerSession(serverUrl) ?: return
        val teamId = team.id
        val client = TeamServerClient(serverUrl, session.serverPublicKeyHash)
        serverEventsJob = viewModelScope.launch(Dispatchers.IO) {
            try {
                // Reconnect with exponential backoff while this team and server stay selected.
                var reconnectDelayMillis = 1_000L
                while (isActive && getTeam()?.id == teamId && getTeamServerUrl() == serverUrl) {
                    var stream: TeamServerEventStream? = null
                    try {
                        stream = client.openTeamEvents(session, teamId).also { serverEventStream = it }
                        if (getTeam()?.id == teamId && getTeamServerUrl() == serverUrl) {
                            withContext(Dispatchers.Main) { setTeamServerConnected(true) }
                        }
                        // Reset the backoff only once a connection has actually opened.
                        reconnectDelayMillis = 1_000L
                        stream.readEvents { event ->
                            if (isActive) {
                                // viewModelScope runs on the main dispatcher, so events are
                                // applied on the main thread.
                                viewModelScope.launch { applyServerEvent(client, session, teamId, event) }
                            }
                        }
                    } catch (error: CancellationException) {
                        // Rethrow so cancelling the job is not swallowed by the generic catch and
                        // treated as a reconnectable failure.
                        throw error
                    } catch (error: Exception) {
                        // Connection failed; retry after the current backoff delay.
                    } finally {
                        stream?.close()
                        // A newer call may already have stored its own stream here; only clear the
                        // field if it still holds this loop's stream.
                        if (serverEventStream === stream) {
                            serverEventStream = null
                        }
                        // Skip the status update if the team or server changed meanwhile, so a
                        // stale loop cannot overwrite the new selection's state.
                        if (getTeam()?.id == teamId && getTeamServerUrl() == serverUrl) {
                            withContext(Dispatchers.Main) { setTeamServerConnected(false) }
                        }
                    }
                    if (!isActive) {
                        break
                    }
                    // Fetch a snapshot after each disconnect to catch up on events missed while
                    // offline. A failed fetch is ignored, and the next attempt retries.
                    runCatching { client.getTeam(session, teamId) }.onSuccess { snapshot ->
                        withContext(Dispatchers.Main) {
                            applyServerSnapshot(session, teamId, snapshot)
                        }
                    }
                    delay(reconnectDelayMillis)
                    // Doubling capped at 30 seconds gives waits of 1, 2, 4, 8, 16, 30, 30…
                    // seconds.
                    reconnectDelayMillis = minOf(reconnectDelayMillis * 2, 30_000L)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                withContext(Dispatchers.Main) { setTeamServerConnected(false) }
            }
        }
    }

    private fun applyServerEvent(
        client: TeamServerClient,
        session: TeamServerSession,
        teamId: String,
        event: TeamServerEvent
    ) {
        val team = getTeam()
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
                val leftUserId = event.data.optJSONObject("user")?.optString("id")
                if (leftUserId != session.userId) {
                    refreshServerTeam()
                }
            }
        }
    }

    private fun applyServerSnapshot(
        session: TeamServerSession,
        teamId: String,
        snapshot: TeamServerSnapshot
    ) {
        val team = getTeam() ?: return
        if (team.id != teamId || snapshot.id != teamId) {
            return
        }
        teamRepository.saveServerTeam(TeamServerJoinResult(session, snapshot))
        setServerTeamGames(snapshot.games)
        refreshTeam()
        val activeId = activeServerGameId
        if (activeId != null) {
            val serverGame = snapshot.games.firstOrNull { it.id == activeId }
            // Restore only when the server is ahead. An equal or lower ply is ignored, so
            // duplicate or stale data never rolls local moves back.
            if (serverGame != null && serverGame.ply > chess.moveCount) {
                if (restoreServerGame(serverGame)) {
                    saveCurrentGame()
                    setRevision(revision + 1)
                }
            }
            // While a game is active, a snapshot never switches to another game.
            return
        }
        val activeGame = snapshot.games
            .firstOrNull {
                it.status == "active" &&
                    (it.whiteId == session.userId || it.blackId == session.userId)
            }
            ?: return
        cacheServerGameChallenge(activeGame, snapshot)
    }

    private fun applyServerGameEvent(game: TeamServerGame) {
        val team = getTeam()
        if (team?.id != game.teamId) {
            return
        }
        val localMemberId = getLocalMemberId()
        if (localMemberId !in setOf(game.whiteId, game.blackId)) {
            return
        }

        // The game is recorded before the active-game checks, so every game with this member is
        // kept.
        rememberServerGame(game)

        val activeId = activeServerGameId
        if (activeId == null) {
            if (game.status == "active") {
                cacheServerGameChallenge(game)
            }
            return
        }
        if (activeId != game.id || game.ply <= chess.moveCount) {
            return
        }
        if (restoreServerGame(game)) {
            saveCurrentGame()
            setRevision(revision + 1)
        }
    }

    private companion object
}
