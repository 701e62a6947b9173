/*
 * Converts between ChessGameRecord and PGN text in both directions. Export replays the stored UCI
 * moves on a fresh two-player ChessGame to get SAN, numbers them, and puts seven tag pairs in
 * front. Import reads tag pairs with tagPattern, strips comments, variations and numeric
 * annotations, then matches each remaining token against the SAN of every legal move in the
 * current position, playing each match to build a UCI list. Both directions depend on sanForMove,
 * which must run before its move is played because it reads the board as it stands before the
 * move.
 */
package com.pellavel.chess.domain

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object PgnCodec {
    /**
     * Multiline mode makes ^ and $ apply to each line, so only a whole line of the form [Name
     * "value"] counts, with an optional \r for CRLF text; group 2 keeps backslash escapes for
     * unescapeTag.
     */
    private val tagPattern = Regex("(?m)^[ \\t]*\\[([A-Za-z0-9_]+)[ \\t]+\"((?:\\\\.|[^\"])*)\"[ \\t]*\\][ \\t]*\\r?$")
    /**
     * "*" is here too, so an unfinished-game marker is skipped in movetext instead of being parsed
     * as a move.
     */
    private val resultTokens = setOf("1-0", "0-1", "1/2-1/2", "*")

    fun export(record: ChessGameRecord): String {
        val result = resultToken(record.result)
        // Uses the default time zone for createdAt (epoch millis); Locale.US keeps the digits
        // ASCII.
        val dateText = SimpleDateFormat("yyyy.MM.dd", Locale.US).format(Date(record.createdAt))
        val tags = listOf(
            "Event" to record.event.ifBlank { "Android Chess" },
            "Site" to "Android",
            "Date" to dateText,
            "Round" to "-",
            "White" to record.whitePlayer,
            "Black" to record.blackPlayer,
            "Result" to result,
        )
        val headers = tags.joinToString(separator = "\n") { (name, value) ->
            "[$name \"${escapeTag(value)}\"]"
        }
        return "$headers\n\n${moveText(record)} $result"
    }

    fun moveText(record: ChessGameRecord): String {
        val sanMoves = sanMoves(record)
        return buildString {
            sanMoves.forEachIndexed { index, san ->
                if (index % 2 == 0) append("${index / 2 + 1}. ")
                append(san)
                if (index != sanMoves.lastIndex) append(' ')
            }
        }
    }

    fun sanMoves(record: ChessGameRecord): List<String> {
        // Two-player mode lets playLocalMove apply moves for both colours.
        val work = ChessGame(record.difficulty, ChessGameMode.LOCAL_TWO_PLAYER)
        return record.moves.mapIndexed { index, uci ->
            val move = work.legalMoves(work.turn).firstOrNull { it.uciNotation == uci }
                ?: throw IllegalArgumentException("棋谱第 ${index + 1} 手包含非法着法：$uci")
            // SAN is taken before the move is played, since sanForMove reads the pre-move board.
            val san = sanForMove(work, move)
            require(work.playLocalMove(move)) { "棋谱第 ${index + 1} 手无法应用：$uci" }
            san
        }
    }

    fun importGame(text: String, id: Long, createdAt: Long): ChessGameRecord {
        require(text.isNotBlank()) { "请粘贴 PGN 棋谱" }
        val tags = linkedMapOf<String, String>()
        // If a tag name repeats, the later value replaces the earlier one.
        tagPattern.findAll(text).forEach { match ->
            tags[match.groupValues[1]] = unescapeTag(match.groupValues[2])
        }
        val moveTokens = stripHeadersAndNoise(text)
            .split(Regex("\\s+"))
            .mapNotNull(::extractMoveToken)
        val work = ChessGame(ChessDifficulty.STOCKFISH_BEGINNER, ChessGameMode.LOCAL_TWO_PLAYER)
        val uciMoves = mutableListOf<String>()
        // A Result tag counts only if it is a known token; a result token found later in the
        // movetext overrides it.
        var explicitResult = tags["Result"]?.takeIf { it in resultTokens }
        moveTokens.forEachIndexed { index, token ->
            if (token in resultTokens) {
                explicitResult = token
                return@forEachIndexed
            }
            if (token.equals("e.p.", ignoreCase = true) || token.equals("ep", ignoreCase = true)) {
                return@forEachIndexed
            }
            val normalizedToken = normalizeForMatch(token)
            // Each legal move's SAN is built and normalized; the second comparison accepts a token
            // whose check or mate mark is missing or wrong.
            val move = work.legalMoves(work.turn).firstOrNull { legal ->
                val san = normalizeForMatch(sanForMove(work, legal))
                normalizedToken == san || normalizedToken.withoutCheckSuffix() == san.withoutCheckSuffix()
            } ?: throw IllegalArgumentException("无法识别第 ${index + 1} 个着法：$token")
            require(work.playLocalMove(move)) { "无法应用第 ${index + 1} 个着法：$token" }
            uciMoves += move.uciNotation
        }
        require(uciMoves.isNotEmpty()) { "PGN 中没有可 replay 的着法" }
        return ChessGameRecord(
            id = id,
            createdAt = createdAt,
            difficulty = ChessDifficulty.STOCKFISH_BEGINNER,
            moves = uciMoves,
            result = explicitResult?.let(::statusFromResult) ?: statusResult(work.status),
            mode = ChessGameMode.LOCAL_TWO_PLAYER,
            event = tags["Event"].orEmpty().ifBlank { "导入棋谱" },
            whitePlayer = tags["White"].orEmpty().ifBlank { "白方" },
            blackPlayer = tags["Black"].orEmpty().ifBlank { "黑方" },
        )
    }

    private fun sanForMove(game: ChessGame, move: ChessMove): String {
        val piece = game.board[move.from] ?: error("找不到着法起点的棋子")
        val san = when {
            // Kingside or queenside is chosen by the king's direction: a destination column
            // greater than the start gives "O-O".
            move.isCastle -> if (move.to.column > move.from.column) "O-O" else "O-O-O"
            else -> {
                val captured = game.capturedPiece(move) != null
                val pieceLetter = when (piece.type) {
                    ChessPieceType.PAWN -> ""
                    ChessPieceType.KNIGHT -> "N"
                    ChessPieceType.BISHOP -> "B"
                    ChessPieceType.ROOK -> "R"
                    ChessPieceType.QUEEN -> "Q"
                    ChessPieceType.KING -> "K"
                }
                val disambiguation = when {
                    // Pawn captures carry the origin file, e.g. an e-pawn taking on d5 gives
                    // "exd5".
                    piece.type == ChessPieceType.PAWN && captured -> move.from.notation.take(1)
                    piece.type == ChessPieceType.PAWN -> ""
                    else -> disambiguation(game, move, piece.type)
                }
                val captureText = if (captured) "x" else ""
                val promotion = move.promotion?.let { "=${promotionLetter(it)}" }.orEmpty()
                "$pieceLetter$disambiguation$captureText${move.to.notation}$promotion"
            }
        }
        // The check suffix is found on a copy restored from a snapshot, leaving the caller's game
        // unchanged; check() throws if restoring or applying fails.
        val simulated = ChessGame(game.difficulty, game.mode).apply {
            check(restore(game.snapshotState()))
            check(applyMove(this, move))
        }
        val suffix = when {
            // Checkmate means the side to move is in check with no legal moves; stalemate gets no
            // suffix.
            simulated.isInCheck(simulated.turn) && simulated.legalMoves(simulated.turn).isEmpty() -> "#"
            simulated.isInCheck(simulated.turn) -> "+"
            else -> ""
        }
        return san + suffix
    }

    private fun disambiguation(game: ChessGame, move: ChessMove, type: ChessPieceType): String {
        val samePiece = game.legalMoves(game.turn).filter { candidate ->
            candidate != move &&
                candidate.to == move.to &&
                game.board[candidate.from]?.type == type
        }
        if (samePiece.isEmpty()) return ""
        val sameFile = samePiece.any { it.from.column == move.from.column }
        val sameRank = samePiece.any { it.from.row == move.from.row }
        // The file is preferred, then the rank, then the full square: rooks on a1 and a5 that can
        // both reach a3 share a file, so the move is written "R1a3".
        return when {
            !sameFile -> move.from.notation.take(1)
            !sameRank -> move.from.notation.drop(1)
            else -> move.from.notation
        }
    }

    /**
     * Picks the move call from the game mode: two-player uses playLocalMove, otherwise White moves
     * through playPlayerMove and Black through playBotMove.
     */
    private fun applyMove(game: ChessGame, move: ChessMove): Boolean = if (game.mode.isTwoPlayer) {
        game.playLocalMove(move)
    } else {
        if (game.turn == ChessColor.WHITE) game.playPlayerMove(move) else game.playBotMove(move)
    }

    // Drops tag pairs, ';' and '{}' comments, nested '()' variations and $n annotations.
    private fun stripHeadersAndNoise(text: String): String {
        val withoutTags = tagPattern.replace(text, "")
        val out = StringBuilder()
        var inLineComment = false
        var inBraceComment = false
        var parenDepth = 0
        // Branches are checked in order, so inside a ';' or '{}' comment parentheses are ignored,
        // and inside a variation only '(' and ')' change parenDepth.
        withoutTags.forEach { char ->
            when {
                inLineComment -> if (char == '\n' || char == '\r') inLineComment = false
                inBraceComment -> if (char == '}') inBraceComment = false
                parenDepth > 0 -> when (char) {
                    '(' -> parenDepth += 1
                    ')' -> parenDepth -= 1
                }
                char == ';' -> inLineComment = true
                char == '{' -> inBraceComment = true
                char == '(' -> parenDepth = 1
                else -> out.append(char)
            }
        }
        // Annotations like "$1" become spaces, so "e4$1" still splits into "e4".
        return out.toString().replace(Regex("\\$\\d+"), " ")
    }

    private fun extractMoveToken(raw: String): String? {
        val trimmed = raw
            .trim()
            .replace(Regex("^\\d+\\.{1,3}"), "")
        if (trimmed.isEmpty() || trimmed.all { it == '.' }) return null
        return trimmed
    }

    /**
     * "0-0-0" is replaced before "0-0"; in the other order it would turn into "O-O-0". Annotation
     * glyphs are dropped and "++" becomes "#".
     */
    private fun normalizeForMatch(value: String): String = value
        .trim()
        .replace("0-0-0", "O-O-O")
        .replace("0-0", "O-O")
        .replace(Regex("(?i)e\\.?p\\.?$"), "")
        .replace(Regex("[!?]+$"), "")
        .replace("++", "#")

    private fun String.withoutCheckSuffix(): String = replace(Regex("[+#]+$"), "")

    private fun promotionLetter(type: ChessPieceType): String = when (type) {
        ChessPieceType.QUEEN -> "Q"
        ChessPieceType.ROOK -> "R"
        ChessPieceType.BISHOP -> "B"
        ChessPieceType.KNIGHT -> "N"
        else -> ""
    }

    /**
     * Player and bot wins map to White and Black; null and any other status give "*".
     */
    private fun resultToken(status: ChessStatus?): String = when (status) {
        ChessStatus.PLAYER_WON, ChessStatus.WHITE_WON -> "1-0"
        ChessStatus.BOT_WON, ChessStatus.BLACK_WON -> "0-1"
        ChessStatus.DRAW -> "1/2-1/2"
        else -> "*"
    }

    private fun statusFromResult(result: String): ChessStatus? = when (result) {
        "1-0" -> ChessStatus.WHITE_WON
        "0-1" -> ChessStatus.BLACK_WON
        "1/2-1/2" -> ChessStatus.DRAW
        else -> null
    }

    /**
     * Folds player and bot wins into WHITE_WON and BLACK_WON; an unfinished game gives null.
     */
    private fun statusResult(status: ChessStatus): ChessStatus? = when (status) {
        ChessStatus.PLAYER_WON, ChessStatus.WHITE_WON -> ChessStatus.WHITE_WON
        ChessStatus.BOT_WON, ChessStatus.BLACK_WON -> ChessStatus.BLACK_WON
        ChessStatus.DRAW -> ChessStatus.DRAW
        else -> null
    }

    /**
     * Backslashes are escaped first so the backslashes added before quotes are not doubled; line
     * breaks become spaces because a tag must stay on one line.
     */
    private fun escapeTag(value: String): String = value
        .replace("\\", "\\\\")
        .replace("\"", "\\\"")
        .replace('\n', ' ')
        .replace('\r', ' ')

    private fun unescapeTag(value: String): String {
        val out = StringBuilder()
        var escaped = false
        // A backslash makes the next character literal, so \" becomes " and \\ becomes \.
        value.forEach { char ->
            when {
                escaped -> {
                    out.append(char)
                    escaped = false
                }
                char == '\\' -> escaped = true
                else -> out.append(char)
            }
        }
        // A lone trailing backslash is kept as is.
        if (escaped) out.append('\\')
        return out.toString()
    }
}
