// A plain stand-in for the game's team server, which is not rebuilt here. It serves, on 127.0.0.1
// and a free port, the paths that ui/TeamServerClient calls, with the JSON fields, bearer tokens
// and {"error":{"message":...}} bodies that client reads. Its state lives in memory: one team,
// made at start with an owner and the bot member bot_stockfish. Moves are checked with the app's
// own ChessGame (whose fen() is the FEN returned), and the bot answers with a legal move of its
// own choosing (the first one ChessGame lists). Tests start it in-process; main() prints the
// team's invite to scan or paste (see README.md, "Stand-ins").
package com.pellavel.chess.stub

import com.pellavel.chess.domain.ChessColor
import com.pellavel.chess.domain.ChessGame
import com.pellavel.chess.domain.ChessGameMode
import com.pellavel.chess.domain.ChessStatus
import com.pellavel.chess.domain.TeamInviteCodec
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

class TeamServerStub {
    private class User(val id: String, var name: String, val bot: Boolean = false)
    private class Challenge(val id: String, val challengerId: String, val challengedId: String) {
        var status = "pending"
        var gameId: String? = null
        val createdAt: Instant = Instant.now()
    }
    private class Game(val id: String, val whiteId: String, val blackId: String) {
        val chess = ChessGame(mode = ChessGameMode.TEAM_BATTLE)
        val moves = mutableListOf<Pair<String, String>>()
        var status = "active"
        var result = ""
    }
    private class Refused(val status: Int, message: String) : Exception(message)

    val teamId = "team-stub"
    val inviteCode = "STUB2024"
    val teamName = "Stand-in team"
    private val users = mutableMapOf<String, User>()
    private val tokens = mutableMapOf<String, String>()
    private val members = linkedSetOf<String>()
    private val challenges = linkedMapOf<String, Challenge>()
    private val games = linkedMapOf<String, Game>()
    // One queue of SSE frames per open event stream, with the user it belongs to.
    private val listeners = mutableMapOf<LinkedBlockingQueue<String>, String>()
    private var nextId = 1L
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val executor = Executors.newCachedThreadPool()

    val ownerId: String
    val ownerToken: String

    init {
        ownerToken = newUser("Owner").first
        ownerId = tokens.getValue(ownerToken)
        members += ownerId
        users[BOT] = User(BOT, "Stockfish", bot = true)
        members += BOT
    }

    val url: String get() = "http://127.0.0.1:${server.address.port}"
    val invite: String get() = TeamInviteCodec.encode(teamId, inviteCode, server = url)

    fun start(): TeamServerStub = apply {
        server.executor = executor
        server.createContext("/api/v1/", ::handle)
        server.start()
    }

    fun stop() {
        server.stop(0)
        executor.shutdownNow()
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath.removePrefix("/api/v1/").split('/')
            .map { URLDecoder.decode(it, Charsets.UTF_8.name()) }
        val method = exchange.requestMethod
        try {
            if (method == "GET" && path.size == 3 && path[0] == "teams" && path[2] == "events") {
                return events(exchange, path[1])
            }
            val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = if (text.isBlank()) JSONObject() else JSONObject(text)
            send(exchange, 200, synchronized(this) { route(method, path, body, exchange) })
        } catch (refused: Refused) {
            send(exchange, refused.status, JSONObject().put("error", JSONObject().put("message", refused.message)))
        }
    }

    private fun route(method: String, path: List<String>, body: JSONObject, exchange: HttpExchange): JSONObject {
        if (method == "POST" && path == listOf("sessions")) {
            val (token, id) = newUser(body.optString("display_name").ifBlank { "Player" })
            return JSONObject().put("token", token).put("user", userJson(users.getValue(id)))
        }
        if (method == "GET" && path.size == 2 && path[0] == "invites") {
            if (path[1] != inviteCode) throw Refused(404, "No team has the invite code ${path[1]}")
            return JSONObject().put("qr_payload", invite)
        }
        val user = user(exchange)
        return when {
            method == "PUT" && path == listOf("me") -> {
                body.optString("display_name").takeIf(String::isNotBlank)?.let { user.name = it }
                JSONObject().put("user", userJson(user))
            }
            method == "POST" && path == listOf("teams", "join") -> {
                if (body.optString("invite_code") != inviteCode) throw Refused(404, "Unknown invite code")
                if (members.add(user.id)) publish("team.member_joined", JSONObject().put("user", userJson(user)))
                teamJson()
            }
            path.size >= 2 && path[0] == "teams" -> {
                member(user, path[1])
                val rest = path.drop(2)
                when {
                    method == "GET" && rest.isEmpty() -> teamJson()
                    method == "DELETE" && rest == listOf("members", "me") -> {
                        if (user.id == ownerId) throw Refused(409, "The team owner cannot leave the team")
                        members -= user.id
                        publish("team.member_left", JSONObject().put("user", userJson(user)))
                        JSONObject()
                    }
                    method == "POST" && rest == listOf("challenges") -> challenge(user, body.optString("opponent_id"))
                    else -> throw Refused(404, "Not found")
                }
            }
            method == "POST" && path.size == 3 && path[0] == "challenges" && path[2] in setOf("accept", "decline") -> {
                val challenge = challenges[path[1]] ?: throw Refused(404, "Unknown challenge")
                if (challenge.challengedId != user.id) throw Refused(409, "Only the challenged member can answer")
                if (challenge.status != "pending") throw Refused(409, "The challenge was already answered")
                val response = JSONObject()
                if (path[2] == "accept") {
                    val game = startGame(challenge)
                    publish("challenge.updated", challengeJson(challenge))
                    publish("game.started", gameJson(game))
                    response.put("game", gameJson(game))
                } else {
                    challenge.status = "declined"
                    publish("challenge.updated", challengeJson(challenge))
                }
                response.put("challenge", challengeJson(challenge))
            }
            path.size >= 2 && path[0] == "games" -> {
                val game = games[path[1]]?.takeIf { user.id == it.whiteId || user.id == it.blackId }
                    ?: throw Refused(404, "Unknown game")
                when {
                    method == "GET" && path.size == 2 -> gameJson(game)
                    method == "POST" && path.drop(2) == listOf("moves") -> move(user, game, body)
                    else -> throw Refused(404, "Not found")
                }
            }
            else -> throw Refused(404, "Not found")
        }
    }

    private fun challenge(user: User, opponentId: String): JSONObject {
        if (opponentId !in members || opponentId == user.id) throw Refused(404, "No such member to challenge")
        val challenge = Challenge("challenge-${nextId++}", user.id, opponentId)
        challenges[challenge.id] = challenge
        val response = JSONObject().put("bot", opponentId == BOT)
        if (opponentId == BOT) {
            val game = startGame(challenge)
            publish("challenge.created", challengeJson(challenge))
            publish("game.started", gameJson(game))
            response.put("game", gameJson(game))
        } else {
            publish("challenge.created", challengeJson(challenge))
        }
        return response.put("challenge", challengeJson(challenge))
    }

    // The challenger plays white.
    private fun startGame(challenge: Challenge): Game {
        val game = Game("game-${nextId++}", challenge.challengerId, challenge.challengedId)
        games[game.id] = game
        challenge.status = "accepted"
        challenge.gameId = game.id
        return game
    }

    private fun move(user: User, game: Game, body: JSONObject): JSONObject {
        val ply = game.chess.moveCount
        if (body.optInt("expected_ply", -1) != ply) throw Refused(409, "The game is at ply $ply; sync and try again")
        if (game.status != "active") throw Refused(409, "The game is over")
        if (user.id != if (game.chess.turn == ChessColor.WHITE) game.whiteId else game.blackId) {
            throw Refused(409, "It is not your turn")
        }
        if (!play(game, user.id, body.optString("uci"))) throw Refused(409, "Illegal move ${body.optString("uci")}")
        if (game.blackId == BOT && game.status == "active") {
            play(game, BOT, game.chess.legalMoves(ChessColor.BLACK).first().uciNotation)
        }
        return JSONObject().put("game", gameJson(game))
    }

    private fun play(game: Game, userId: String, uci: String): Boolean {
        val chess = game.chess
        val move = chess.legalMoves(chess.turn).firstOrNull { it.uciNotation == uci } ?: return false
        chess.playLocalMove(move)
        game.moves += userId to uci
        game.result = when (chess.status) {
            ChessStatus.WHITE_WON -> "1-0"
            ChessStatus.BLACK_WON -> "0-1"
            ChessStatus.DRAW -> "1/2-1/2"
            else -> ""
        }
        if (game.result.isNotEmpty()) game.status = "finished"
        publish(if (game.status == "active") "game.move" else "game.finished", gameJson(game))
        return true
    }

    // Each stream starts with a team.snapshot, then carries the team's events; a comment line
    // every 2 s keeps it well within the client's read timeout.
    private fun events(exchange: HttpExchange, teamId: String) {
        val queue = LinkedBlockingQueue<String>()
        synchronized(this) {
            val user = user(exchange)
            member(user, teamId)
            listeners[queue] = user.id
            queue += frame("team.snapshot", teamJson())
        }
        exchange.responseHeaders.add("Content-Type", "text/event-stream")
        exchange.sendResponseHeaders(200, 0)
        try {
            exchange.responseBody.use { out ->
                while (true) {
                    out.write((queue.poll(2, TimeUnit.SECONDS) ?: ": keep-alive\n\n").toByteArray())
                    out.flush()
                }
            }
        } catch (_: Exception) {
            // The client went away or the stand-in stopped.
        } finally {
            synchronized(this) { listeners -= queue }
        }
    }

    private fun publish(type: String, data: JSONObject) {
        val frame = frame(type, data)
        listeners.keys.forEach { it += frame }
    }

    private fun frame(type: String, data: JSONObject) = "id: ${nextId++}\nevent: $type\ndata: $data\n\n"

    private fun newUser(name: String): Pair<String, String> {
        val user = User("user-${nextId++}", name)
        users[user.id] = user
        val token = UUID.randomUUID().toString()
        tokens[token] = user.id
        return token to user.id
    }

    private fun user(exchange: HttpExchange): User {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        return tokens[token]?.let(users::get) ?: throw Refused(401, "The session has expired")
    }

    private fun member(user: User, teamId: String) {
        if (teamId != this.teamId || user.id !in members) throw Refused(404, "Unknown team")
    }

    private fun send(exchange: HttpExchange, status: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun userJson(user: User) = JSONObject().put("id", user.id).put("display_name", user.name)

    private fun teamJson(): JSONObject = JSONObject()
        .put("team", JSONObject().put("id", teamId).put("name", teamName).put("invite_code", inviteCode).put("owner_id", ownerId))
        .put("members", JSONArray(members.map { id ->
            val user = users.getValue(id)
            userJson(user)
                .put("role", if (user.bot) "bot" else if (id == ownerId) "owner" else "member")
                .put("online", user.bot || id in listeners.values)
                .put("is_bot", user.bot)
        }))
        .put("challenges", JSONArray(challenges.values.map(::challengeJson)))
        .put("games", JSONArray(games.values.map(::gameJson)))

    private fun challengeJson(challenge: Challenge) = JSONObject()
        .put("id", challenge.id)
        .put("team_id", teamId)
        .put("challenger_id", challenge.challengerId)
        .put("challenged_id", challenge.challengedId)
        .put("status", challenge.status)
        .put("game_id", challenge.gameId ?: "")
        .put("created_at", challenge.createdAt.toString())

    private fun gameJson(game: Game) = JSONObject()
        .put("id", game.id)
        .put("team_id", teamId)
        .put("white_id", game.whiteId)
        .put("black_id", game.blackId)
        .put("white_name", users.getValue(game.whiteId).name)
        .put("black_name", users.getValue(game.blackId).name)
        .put("status", game.status)
        .put("result", game.result)
        .put("fen", game.chess.fen())
        .put("turn", game.chess.turn.name.lowercase())
        .put("ply", game.chess.moveCount)
        .put("last_move", game.moves.lastOrNull()?.second ?: "")
        .put("moves", JSONArray(game.moves.mapIndexed { index, (userId, uci) ->
            JSONObject().put("ply", index + 1).put("uci", uci).put("user_id", userId)
        }))

    companion object {
        const val BOT = "bot_stockfish"
    }
}

/** Starts the stand-in by hand and prints the invite to scan or paste; Ctrl-C stops it. */
fun main() {
    val stub = TeamServerStub().start()
    println("Team server stand-in at ${stub.url}; invite:")
    println(stub.invite)
    Thread.currentThread().join()
}
