/*
 * Talks to a team chess server's JSON HTTP API: it creates sessions, joins and reads teams,
 * handles challenges, games and moves, and opens an event stream. Every REST call goes through
 * request. It opens a new HttpURLConnection against the normalized base URL, applies the pinned
 * socket factory when a key hash was given, and sends an optional JSON body with a bearer token.
 * Any non-2xx reply or I/O failure becomes a TeamServerException. The parse functions map response
 * JSON into the shared data classes, filling in defaults for missing text and throwing when an id
 * is missing. joinTeam and refreshTeam fall back to a new session when the server answers 401.
 */
package com.pellavel.chess.ui

import com.pellavel.chess.domain.TeamInvite
import com.pellavel.chess.domain.TeamInviteCodec
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.security.SecureRandom
import java.time.Instant
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import org.json.JSONArray
import org.json.JSONObject

// Server events may wrap their payload in a "data" object; fall back to the envelope itself.
fun unwrapServerEventPayload(envelope: JSONObject): JSONObject =
    envelope.optJSONObject("data") ?: envelope

internal class TeamServerClient(
    serverUrl: String,
    private val serverPublicKeyHash: String? = null,
) {
    private val baseUrl = normalizeServerUrl(serverUrl)
    /**
     * Null when no hash was given; connections then keep the platform's default socket factory.
     */
    private val pinnedSslSocketFactory: SSLSocketFactory?

    init {
        // A hash that is only whitespace counts as absent.
        val pin = serverPublicKeyHash?.trim()?.takeIf(String::isNotBlank)
        pinnedSslSocketFactory = pin?.let {
            val context = SSLContext.getInstance("TLS")
            // A new TLS context whose only trust manager is PinnedServerTrustManager, built from
            // the trimmed hash; the null key managers mean no client certificate is offered.
            context.init(null, arrayOf<TrustManager>(PinnedServerTrustManager(it)), SecureRandom())
            context.socketFactory
        }
    }

    fun joinTeam(inviteCode: String, displayName: String, savedSession: TeamServerSession?): TeamServerJoinResult {
        // A saved session is reused only when its URL normalizes to this client's base URL. A
        // saved URL that fails normalization throws before any request is made.
        val reusableSession = savedSession
            ?.takeIf { normalizeServerUrl(it.serverUrl) == baseUrl }
        val session = try {
            // Reuse goes through the PUT on /me, which renames the user and also exercises the
            // saved token.
            reusableSession?.let { updateDisplayName(it, displayName) } ?: createSession(displayName)
        } catch (error: TeamServerException) {
            // Only a 401 on a reused token leads to a new session; other errors, and failures of
            // createSession itself, propagate.
            if (error.statusCode == 401 && reusableSession != null) {
                createSession(displayName)
            } else {
                throw error
            }
        }
        return try {
            TeamServerJoinResult(
                session = session,
                team = parseTeam(
                    request(
                        method = "POST",
                        path = "/api/v1/teams/join",
                        token = session.token,
                        body = JSONObject().put("invite_code", inviteCode),
                    ),
                ),
            )
        } catch (error: TeamServerException) {
            // The test is on reusableSession, not on whether the session is new. So if the session
            // created above is also rejected on join, a further session is created for the second
            // attempt.
            if (error.statusCode == 401 && reusableSession != null) {
                // A rejected saved session gets a fresh session and one more join attempt.
                val newSession = createSession(displayName)
                TeamServerJoinResult(
                    session = newSession,
                    team = parseTeam(
                        request(
                            method = "POST",
                            path = "/api/v1/teams/join",
                            token = newSession.token,
                            body = JSONObject().put("invite_code", inviteCode),
                        ),
                    ),
                )
            } else {
                // A 401 with no saved session, and every other error, propagates; errors from the
                // second join attempt are not caught.
                throw error
            }
        }
    }

    fun getInvite(code: String): TeamInvite {
        // The invite lookup is sent without a token; the code is trimmed and percent-encoded as
        // one path segment.
        val response = request("GET", "/api/v1/invites/${encodePathSegment(code.trim())}")
        val qrPayload = response.optString("qr_payload").takeIf(String::isNotBlank)
            ?: throw TeamServerException(0, "服务器没有返回完整邀请信息")
        val invite = TeamInviteCodec.decode(qrPayload)
            ?: throw TeamServerException(0, "服务器返回的邀请信息无效")
        // An invite that names no server gets this client's base URL, so it points back to where
        // it was fetched.
        return if (invite.server.isNullOrBlank()) invite.copy(server = baseUrl) else invite
    }

    private fun updateDisplayName(
        session: TeamServerSession,
        displayName: String,
    ): TeamServerSession {
        // A blank name is sent as the fixed placeholder.
        val response = request(
            method = "PUT",
            path = "/api/v1/me",
            token = session.token,
            body = JSONObject().put("display_name", displayName.ifBlank { "本机棋手" }),
        )
        // With no user object in the reply, the session keeps the name exactly as passed, even
        // when blank, rather than the placeholder sent. The token, user id and URL always carry
        // over. The client's own pin takes precedence over the one stored in the session.
        val user = response.optJSONObject("user") ?: return session.copy(
            displayName = displayName,
            serverPublicKeyHash = serverPublicKeyHash ?: session.serverPublicKeyHash,
        )
        return session.copy(
            displayName = user.optString("display_name").takeIf(String::isNotBlank) ?: displayName,
            serverPublicKeyHash = serverPublicKeyHash ?: session.serverPublicKeyHash,
        )
    }

    fun getTeam(session: TeamServerSession, teamId: String): TeamServerSnapshot {
        val response = request(
            method = "GET",
            path = "/api/v1/teams/${encodePathSegment(teamId)}",
            token = session.token,
        )
        return parseTeam(response)
    }

    fun leaveTeam(session: TeamServerSession, teamId: String) {
        // The response body is ignored; any 2xx counts as success.
        request(
            method = "DELETE",
            path = "/api/v1/teams/${encodePathSegment(teamId)}/members/me",
            token = session.token,
        )
    }

    /**
     * Uses its own connection rather than request because the connection must stay open after the
     * status is read. It has a 25-second read timeout, and the caller owns the returned stream and
     * must close it.
     */
    fun openTeamEvents(session: TeamServerSession, teamId: String): TeamServerEventStream {
        val connection = try {
            (URL("$baseUrl/api/v1/teams/${encodePathSegment(teamId)}/events")
                .openConnection() as HttpURLConnection).apply {
                configureTLS(this)
                requestMethod = "GET"
                connectTimeout = REQUEST_TIMEOUT_MS
                readTimeout = EVENT_READ_TIMEOUT_MS
                setRequestProperty("Accept", "text/event-stream")
                setRequestProperty("Cache-Control", "no-cache")
                setRequestProperty("Authorization", "Bearer ${session.token}")
            }
        } catch (error: Exception) {
            // openConnection does not connect yet, so this covers malformed URLs and setup
            // failures.
            throw TeamServerException(0, "无法连接团队实时同步服务", error)
        }
        try {
            // Reading the response code performs the connect and sends the request.
            val statusCode = connection.responseCode
            if (statusCode !in 200..299) {
                val body = connection.errorStream?.let { stream ->
                    InputStreamReader(stream, StandardCharsets.UTF_8).use { it.readText() }
                }.orEmpty()
                throw TeamServerException(statusCode, serverErrorMessage(body, statusCode))
            }
            // The connection is left open; closing the returned stream disconnects it.
            return TeamServerEventStream(connection)
        } catch (error: TeamServerException) {
            // Both failure paths disconnect, because no stream object exists yet to own the
            // connection.
            connection.disconnect()
            throw error
        } catch (error: Exception) {
            connection.disconnect()
            throw TeamServerException(0, "无法连接团队实时同步服务", error)
        }
    }

    /**
     * Tries a plain team fetch first. On 401 with an invite code, it rejoins through joinTeam,
     * passing the rejected session as the saved one. joinTeam then tries it once more and creates
     * a new session on a second 401. Without an invite code, the 401 propagates.
     */
    fun refreshTeam(
        session: TeamServerSession,
        teamId: String,
        inviteCode: String,
        displayName: String,
    ): TeamServerJoinResult = try {
        TeamServerJoinResult(session = session, team = getTeam(session, teamId))
    } catch (error: TeamServerException) {
        if (error.statusCode == 401 && inviteCode.isNotBlank()) {
            joinTeam(inviteCode, displayName, session)
        } else {
            throw error
        }
    }

    fun createChallenge(
        session: TeamServerSession,
        teamId: String,
        opponentId: String,
        rematch: Boolean = false,
    ): TeamServerChallengeResult {
        val response = request(
            method = "POST",
            path = "/api/v1/teams/${encodePathSegment(teamId)}/challenges",
            token = session.token,
            body = JSONObject()
                .put("opponent_id", opponentId)
                .apply { if (rematch) put("rematch", true) },
        )
        // The challenge is either nested under `challenge` or is the response object itself.
        val challenge = parseChallenge(response.optJSONObject("challenge") ?: response)
        // The game is null when the reply has no game object; a missing bot or duplicate flag
        // reads as false.
        val game = response.optJSONObject("game")?.let(::parseGame)
        return TeamServerChallengeResult(
            challenge,
            game,
            response.optBoolean("bot"),
            response.optBoolean("duplicate"),
        )
    }

    fun respondToChallenge(
        session: TeamServerSession,
        challengeId: String,
        accept: Boolean,
    ): TeamServerChallengeResult {
        val response = request(
            method = "POST",
            path = "/api/v1/challenges/${encodePathSegment(challengeId)}/${if (accept) "accept" else "decline"}",
            token = session.token,
            body = JSONObject(),
        )
        val challenge = parseChallenge(response.optJSONObject("challenge") ?: response)
        // The bot and duplicate flags are always false for responses.
        return TeamServerChallengeResult(challenge, response.optJSONObject("game")?.let(::parseGame), false, false)
    }

    fun getGame(session: TeamServerSession, gameId: String): TeamServerGame {
        val response = request(
            method = "GET",
            path = "/api/v1/games/${encodePathSegment(gameId)}",
            token = session.token,
        )
        return parseGame(response)
    }

    fun submitMove(
        session: TeamServerSession,
        gameId: String,
        uci: String,
        expectedPly: Int,
        requestId: String,
    ): TeamServerGame {
        val response = request(
            method = "POST",
            path = "/api/v1/games/${encodePathSegment(gameId)}/moves",
            token = session.token,
            body = JSONObject()
                .put("uci", uci)
                .put("expected_ply", expectedPly)
                .put("request_id", requestId),
        )
        // A 2xx reply without a game object still fails, with status 0.
        return parseGame(response.optJSONObject("game") ?: throw TeamServerException(0, "服务器没有返回最新棋局"))
    }

    private fun createSession(displayName: String): TeamServerSession {
        // Session creation is the only call here that both posts a body and sends no token.
        val response = request(
            method = "POST",
            path = "/api/v1/sessions",
            token = null,
            body = JSONObject().put("display_name", displayName.ifBlank { "本机棋手" }),
        )
        val user = response.optJSONObject("user")
            ?: throw TeamServerException(0, "服务器返回的用户信息无效")
        val token = response.optString("token").takeIf(String::isNotBlank)
            ?: throw TeamServerException(0, "服务器没有返回登录凭证")
        val userId = user.optString("id").takeIf(String::isNotBlank)
            ?: throw TeamServerException(0, "服务器返回的用户 ID 无效")
        return TeamServerSession(
            serverUrl = baseUrl,
            token = token,
            userId = userId,
            displayName = user.optString("display_name").takeIf(String::isNotBlank) ?: displayName.ifBlank { "本机棋手" },
            serverPublicKeyHash = serverPublicKeyHash,
        )
    }

    /**
     * Strict on the team object and its id. Member entries that are not objects or lack an id are
     * skipped. Challenge and game entries skip only non-objects: one entry without an id makes
     * parseChallenge or parseGame throw, and the whole snapshot fails.
     */
    fun parseTeam(response: JSONObject): TeamServerSnapshot {
        val team = response.optJSONObject("team")
            ?: throw TeamServerException(0, "服务器返回的团队信息无效")
        val teamId = team.optString("id").takeIf(String::isNotBlank)
            ?: throw TeamServerException(0, "服务器返回的团队 ID 无效")
        val members = response.optJSONArray("members") ?: JSONArray()
        val memberModels = buildList {
            for (index in 0 until members.length()) {
                val member = members.optJSONObject(index) ?: continue
                val memberId = member.optString("id").takeIf(String::isNotBlank) ?: continue
                add(
                    TeamServerMember(
                        id = memberId,
                        displayName = member.optString("display_name").takeIf(String::isNotBlank) ?: "棋手",
                        role = member.optString("role"),
                        online = member.optBoolean("online"),
                        isBot = member.optBoolean("is_bot"),
                    ),
                )
            }
        }
        val rawChallenges = response.optJSONArray("challenges") ?: JSONArray()
        val challenges = buildList {
            for (index in 0 until rawChallenges.length()) {
                val challenge = rawChallenges.optJSONObject(index) ?: continue
                add(parseChallenge(challenge))
            }
        }
        val rawGames = response.optJSONArray("games") ?: JSONArray()
        val games = buildList {
            for (index in 0 until rawGames.length()) {
                val game = rawGames.optJSONObject(index) ?: continue
                add(parseGame(game))
            }
        }
        return TeamServerSnapshot(
            id = teamId,
            name = team.optString("name").takeIf(String::isNotBlank) ?: "棋友团队",
            inviteCode = team.optString("invite_code"),
            ownerId = team.optString("owner_id"),
            members = memberModels,
            challenges = challenges,
            games = games,
        )
    }

    fun parseChallenge(json: JSONObject): TeamServerChallenge {
        val id = json.optString("id").takeIf(String::isNotBlank)
            ?: throw TeamServerException(0, "服务器返回的挑战信息无效")
        val createdAtString = json.optString("created_at")
        // Anything Instant.parse rejects, including a missing field, becomes the current time, so
        // createdAt then records when it was parsed.
        val createdAt = runCatching { Instant.parse(createdAtString).toEpochMilli() }
            .getOrDefault(System.currentTimeMillis())
        return TeamServerChallenge(
            id = id,
            teamId = json.optString("team_id"),
            challengerId = json.optString("challenger_id"),
            challengedId = json.optString("challenged_id"),
            status = json.optString("status"),
            gameId = json.optString("game_id").takeIf(String::isNotBlank),
            createdAt = createdAt,
        )
    }

    fun parseGame(json: JSONObject): TeamServerGame {
        // A missing id throws, but every other field falls back to empty text, zero or a default
        // name.
        val id = json.optString("id").takeIf(String::isNotBlank)
            ?: throw TeamServerException(0, "服务器返回的对局信息无效")
        val moves = json.optJSONArray("moves") ?: JSONArray()
        val moveModels = buildList {
            for (index in 0 until moves.length()) {
                val move = moves.optJSONObject(index) ?: continue
                add(
                    TeamServerMove(
                        ply = move.optInt("ply"),
                        uci = move.optString("uci").takeIf(String::isNotBlank) ?: continue,
                        userId = move.optString("user_id"),
                    ),
                )
            }
        }.sortedBy { it.ply }
        return TeamServerGame(
            id = id,
            teamId = json.optString("team_id"),
            whiteId = json.optString("white_id"),
            blackId = json.optString("black_id"),
            whiteName = json.optString("white_name").takeIf(String::isNotBlank) ?: "白方",
            blackName = json.optString("black_name").takeIf(String::isNotBlank) ?: "Stockfish",
            status = json.optString("status"),
            result = json.optString("result"),
            fen = json.optString("fen"),
            turn = json.optString("turn"),
            ply = json.optInt("ply"),
            lastMove = json.optString("last_move").takeIf(String::isNotBlank),
            moves = moveModels,
        )
    }

    /**
     * The path is appended unencoded, so callers encode each segment themselves. Failures while
     * building the connection are reported with the invalid-address message.
     */
    private fun request(method: String, path: String, token: String? = null, body: JSONObject? = null): JSONObject {
        val connection = try {
            (URL("$baseUrl$path").openConnection() as HttpURLConnection).apply {
                configureTLS(this)
                requestMethod = method
                connectTimeout = REQUEST_TIMEOUT_MS
                // Both timeouts are 10 seconds, unlike the event stream's 25-second read timeout.
                readTimeout = REQUEST_TIMEOUT_MS
                setRequestProperty("Accept", "application/json")
                // A null or blank token sends no Authorization header.
                if (!token.isNullOrBlank()) {
                    setRequestProperty("Authorization", "Bearer $token")
                }
                if (body != null) {
                    // Output is enabled only when there is a body to write.
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                }
            }
        } catch (error: Exception) {
            throw TeamServerException(0, "服务器地址无效，请检查二维码内容", error)
        }
        try {
            if (body != null) {
                // The body must be written before responseCode is read, because reading the code
                // completes the request.
                connection.outputStream.use { it.write(body.toString().toByteArray(StandardCharsets.UTF_8)) }
            }
            val statusCode = connection.responseCode
            // Error replies are read from errorStream, which may be null; that gives an empty
            // string.
            val stream = if (statusCode in 200..299) connection.inputStream else connection.errorStream
            val response = stream?.let { input ->
                InputStreamReader(input, StandardCharsets.UTF_8).use { it.readText() }
            }.orEmpty()
            if (statusCode !in 200..299) {
                throw TeamServerException(statusCode, serverErrorMessage(response, statusCode))
            }
            // A blank 2xx body becomes an empty object. A non-JSON body makes JSONObject throw,
            // and the catch below reports it as a connection failure with status 0.
            return if (response.isBlank()) JSONObject() else JSONObject(response)
        } catch (error: TeamServerException) {
            // Rethrown as is, so server status codes are not rewrapped by the generic catch.
            throw error
        } catch (error: Exception) {
            throw TeamServerException(0, "无法连接团队服务器，请检查服务器地址和网络", error)
        } finally {
            // Disconnects on every path; the body has already been read fully into a string.
            connection.disconnect()
        }
    }

    private fun configureTLS(connection: HttpURLConnection) {
        // Plain http connections are left untouched.
        val httpsConnection = connection as? HttpsURLConnection ?: return
        pinnedSslSocketFactory?.let(httpsConnection::setSSLSocketFactory)
    }

    /**
     * Prefers the message in an {"error":{"message":...}} body. An unparseable or message-less
     * body falls back by status, so a 500 with an HTML body gives the generic message with 500.
     */
    private fun serverErrorMessage(body: String, statusCode: Int): String = runCatching {
        JSONObject(body).optJSONObject("error")?.optString("message")?.takeIf(String::isNotBlank)
    }.getOrNull() ?: when (statusCode) {
        401 -> "服务器会话已失效，请重试扫码"
        404 -> "邀请码不存在、已过期或已达到使用次数"
        else -> "服务器请求失败（$statusCode）"
    }

    private companion object {
        const val REQUEST_TIMEOUT_MS = 10_000
        const val EVENT_READ_TIMEOUT_MS = 25_000

        fun normalizeServerUrl(raw: String): String {
            val trimmed = raw.trim().trimEnd('/')
            val uri = runCatching { URI(trimmed) }.getOrNull()
            val scheme = uri?.scheme?.lowercase()
            // Accepts only http or https with a host and no user info, query or fragment; trailing
            // slashes were already stripped.
            if (trimmed.isNotBlank() && uri != null && scheme in setOf("http", "https") && !uri.host.isNullOrBlank() && uri.userInfo == null && uri.query == null && uri.fragment == null) {
                return trimmed
            }
            throw TeamServerException(0, "服务器地址无效，请使用 http:// 或 https:// 地址")
        }

        fun encodePathSegment(value: String): String =
            URLEncoder.encode(value, StandardCharsets.UTF_8.name()).replace("+", "%20")

    }
}
