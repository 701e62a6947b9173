/*
 * Keeps a full chess position on an 8x8 grid, where row 0 is Black's back rank and row 7 is
 * White's, and enforces legal play in either a player-versus-computer game or a two-player game.
 * Moves enter through playPlayerMove, playBotMove, playBotMoveUci or playLocalMove. Each checks
 * the status and legality, then pushes a snapshot for undo, applies the move and sets the next
 * status through finishTurn. A legal move is a pseudo-legal move that does not leave the mover's
 * king attacked, tested on a throwaway copy of the game. The position can be exported with
 * snapshotState and fen, and brought back with restore or stepped back through undoToPlayerTurn.
 */
package com.pellavel.chess.domain

/**
 * The mode picks the status names: PLAYER_TURN, BOT_THINKING, PLAYER_WON and BOT_WON against the
 * computer, and WHITE_TURN, BLACK_TURN, WHITE_WON and BLACK_WON when mode.isTwoPlayer holds.
 * Against the computer White is the player side and Black the bot.
 */
class ChessGame(val difficulty: ChessDifficulty = ChessDifficulty.STOCKFISH_BEGINNER, val mode: ChessGameMode = ChessGameMode.VS_COMPUTER) {
    /**
     * Side to move, flipped only in finishTurn, so after a finished game it names the side that
     * would have moved next.
     */
    var turn = ChessColor.WHITE
        private set
    /**
     * The init block sets this value again through reset. legalMoves(from) and the play methods
     * read status, not turn, to decide whose move is accepted.
     */
    var status = if (mode.isTwoPlayer) ChessStatus.WHITE_TURN else ChessStatus.PLAYER_TURN
        private set
    var lastMove: ChessMove? = null
        private set
    /**
     * Holds the last move only when it was applied with showAsBotMove, which only playBotMove
     * does; any other move clears it.
     */
    var lastBotMove: ChessMove? = null
        private set
    /**
     * Counts plies, not full moves: each applied move adds one, and fen turns this into a
     * full-move number.
     */
    var moveCount = 0
        private set
    var lastCapturedPiece: ChessPiece? = null
        private set
    /**
     * For en passant this is the square of the taken pawn, not the square the capturing pawn lands
     * on.
     */
    var lastCapturedSquare: ChessSquare? = null
        private set
    /**
     * Set by White's moves and cleared by Black's, so it only lasts until the reply.
     */
    var lastPlayerMove: ChessMove? = null
        private set
    var lastPlayerCapturedPiece: ChessPiece? = null
        private set
    /**
     * Running sums of captureValue for pieces taken by White and by Black; undo rolls them back
     * through snapshots.
     */
    var playerCaptureScore = 0
        private set
    var botCaptureScore = 0
        private set
    /**
     * Sparse map: an empty square has no entry, so a missing key means an empty square throughout
     * move generation.
     */
    private val mutableBoard = mutableMapOf<ChessSquare, ChessPiece>()
    /**
     * Mutated in place by revokeRights, which is why snapshots and copies store rights.copy()
     * rather than this object.
     */
    private var rights = CastlingRights()
    /**
     * Square passed over by the last double pawn step, or null. Only the next move can use it,
     * because applyMove overwrites it on every move.
     */
    private var enPassantTarget: ChessSquare? = null
    /**
     * Plies since the last pawn move or capture; finishTurn declares a draw once it reaches 100.
     */
    private var halfmoveClock = 0
    /**
     * Undo stack: applyMoveForSide pushes the position from before each move, and undoToPlayerTurn
     * pops it.
     */
    private val history = mutableListOf<Snapshot>()

    /**
     * Returns a fresh copy on every read, so callers cannot change the board, and each read copies
     * every piece.
     */
    val board: Map<ChessSquare, ChessPiece> get() = mutableBoard.toMap()

    val canUndo: Boolean get() = history.isNotEmpty()

    /**
     * Exports the current position and the whole undo stack into the public ChessGameState types.
     * The rights are copied field by field into ChessCastlingRights, so the exported value does
     * not share the mutable private rights object.
     */
    fun snapshotState(): ChessGameState {
        return ChessGameState(
            board = mutableBoard.toMap(),
            turn = turn,
            status = status,
            lastMove = lastMove,
            lastBotMove = lastBotMove,
            moveCount = moveCount,
            rights = ChessCastlingRights(rights.whiteKingSide, rights.whiteQueenSide, rights.blackKingSide, rights.blackQueenSide),
            enPassantTarget = enPassantTarget,
            halfmoveClock = halfmoveClock,
            lastCapturedPiece = lastCapturedPiece,
            lastCapturedSquare = lastCapturedSquare,
            lastPlayerMove = lastPlayerMove,
            lastPlayerCapturedPiece = lastPlayerCapturedPiece,
            playerCaptureScore = playerCaptureScore,
            botCaptureScore = botCaptureScore,
            history = history.map { it.toState() }
        )
    }

    /**
     * Replaces every field, including the undo stack, with the given state and returns true. Only
     * a negative moveCount or halfmoveClock makes it return false, and in that case nothing has
     * changed. The board, turn and status are taken as given, without checking that they form a
     * legal position.
     */
    fun restore(state: ChessGameState): Boolean {
        // Reject saved states with negative counters
        if (state.moveCount < 0 || state.halfmoveClock < 0) return false
        // Cleared before filling so that squares absent from the saved board end up empty.
        mutableBoard.clear()
        mutableBoard.putAll(state.board)
        turn = state.turn
        status = state.status
        lastMove = state.lastMove
        lastBotMove = state.lastBotMove
        moveCount = state.moveCount
        rights = CastlingRights(state.rights.whiteKingSide, state.rights.whiteQueenSide, state.rights.blackKingSide, state.rights.blackQueenSide)
        enPassantTarget = state.enPassantTarget
        halfmoveClock = state.halfmoveClock
        lastCapturedPiece = state.lastCapturedPiece
        lastCapturedSquare = state.lastCapturedSquare
        lastPlayerMove = state.lastPlayerMove
        lastPlayerCapturedPiece = state.lastPlayerCapturedPiece
        playerCaptureScore = state.playerCaptureScore
        botCaptureScore = state.botCaptureScore
        history.clear()
        history += state.history.map { it.toSnapshot() }
        return true
    }

    /**
     * Sets up the opening position for every new game, including each copy built by copyForSearch
     * before that copy is overwritten.
     */
    init {
        reset()
    }

    /**
     * Returns to the opening position with an empty history, zero scores and full castling rights,
     * keeping the difficulty and mode.
     */
    fun reset() {
        mutableBoard.clear()
        turn = ChessColor.WHITE
        status = if (mode.isTwoPlayer) ChessStatus.WHITE_TURN else ChessStatus.PLAYER_TURN
        lastMove = null
        lastBotMove = null
        moveCount = 0
        lastCapturedPiece = null
        lastCapturedSquare = null
        lastPlayerMove = null
        lastPlayerCapturedPiece = null
        playerCaptureScore = 0
        botCaptureScore = 0
        rights = CastlingRights()
        enPassantTarget = null
        halfmoveClock = 0
        history.clear()
        // Back-rank order by column, which puts the king in column 4, the home square that
        // addCastlingMoves checks.
        val backRow = listOf(
            ChessPieceType.ROOK,
            ChessPieceType.KNIGHT,
            ChessPieceType.BISHOP,
            ChessPieceType.QUEEN,
            ChessPieceType.KING,
            ChessPieceType.BISHOP,
            ChessPieceType.KNIGHT,
            ChessPieceType.ROOK
        )
        // Black fills rows 0 and 1 and White rows 6 and 7, so White pawns advance toward row 0.
        repeat(8) { col ->
            mutableBoard[ChessSquare(0, col)] = ChessPiece(backRow[col], ChessColor.BLACK)
            mutableBoard[ChessSquare(1, col)] = ChessPiece(ChessPieceType.PAWN, ChessColor.BLACK)
            mutableBoard[ChessSquare(6, col)] = ChessPiece(ChessPieceType.PAWN, ChessColor.WHITE)
            mutableBoard[ChessSquare(7, col)] = ChessPiece(backRow[col], ChessColor.WHITE)
        }
    }

    /**
     * Returns the legal moves of the piece on one square, but only if it belongs to the side the
     * status says is to move. An empty square, a piece of the other side or a finished status
     * gives an empty list.
     */
    fun legalMoves(from: ChessSquare): List<ChessMove> {
        val side = when (status) {
            ChessStatus.PLAYER_TURN,
            ChessStatus.WHITE_TURN -> ChessColor.WHITE
            ChessStatus.BOT_THINKING,
            ChessStatus.BLACK_TURN -> ChessColor.BLACK
            else -> return emptyList()
        }
        val piece = mutableBoard[from] ?: return emptyList()
        if (piece.color != side) return emptyList()
        // Generates every legal move for the side and keeps those starting here, so pins and check
        // apply to this piece as well.
        return legalMoves(side).filter { it.from == from }
    }

    /**
     * Keeps a pseudo-legal move only if the mover's king is not attacked after playing it on a
     * separate copy. The real game is never touched, and each candidate costs one full copy of the
     * position.
     */
    fun legalMoves(color: ChessColor): List<ChessMove> {
        return pseudoLegalMoves(color).filter { move ->
            val copy = copyForSearch()
            copy.applyMove(move)
            !copy.isInCheck(color)
        }
    }

    /**
     * Builds a FEN string. Rows 0 to 7 give the ranks from Black's side downward and runs of empty
     * squares become digits. Then come the side to move, the castling letters or '-', the en
     * passant square or '-', the halfmove clock and the full-move number.
     */
    fun fen(): String {
        val boardPart = (0..7).joinToString("/") { row ->
            buildString {
                var empty = 0
                for (col in 0..7) {
                    val piece = mutableBoard[ChessSquare(row, col)]
                    if (piece == null) {
                        empty++
                    } else {
                        // Flushes the pending run of empty squares before a piece, e.g. two empty
                        // squares then a black knight give '2n'.
                        if (empty > 0) append(empty).also { empty = 0 }
                        append(piece.fenSymbol)
                    }
                }
                if (empty > 0) append(empty)
            }
        }
        val sideToMove = if (turn == ChessColor.WHITE) "w" else "b"
        val castling = buildString {
            if (rights.whiteKingSide) append('K')
            if (rights.whiteQueenSide) append('Q')
            if (rights.blackKingSide) append('k')
            if (rights.blackQueenSide) append('q')
        }.ifEmpty { "-" }
        val enPassant = enPassantTarget?.notation ?: "-"
        // Full-move number from plies: moveCount 0 or 1 gives 1, and moveCount 3 gives 3 / 2 + 1 =
        // 2.
        return "$boardPart $sideToMove $castling $enPassant $halfmoveClock ${moveCount / 2 + 1}"
    }

    fun isInCheck(color: ChessColor): Boolean {
        // Finds the king by value; if no king of that colour is on the board, the method reports
        // check.
        val kingSquare = mutableBoard.entries.firstOrNull { it.value == ChessPiece(ChessPieceType.KING, color) }?.key ?: return true
        return isSquareAttacked(kingSquare, color.opposite)
    }

    /**
     * Reads the piece a move would take without changing the board. An en passant move finds its
     * pawn on the mover's row, in the target column. It must run before applyMove, which
     * overwrites the target square.
     */
    fun capturedPiece(move: ChessMove): ChessPiece? {
        return mutableBoard[move.to] ?: if (move.isEnPassant) mutableBoard[ChessSquare(move.from.row, move.to.column)] else null
    }

    /**
     * Accepted only against the computer, while the status is PLAYER_TURN and the move is among
     * White's legal moves; otherwise it returns false and changes nothing.
     */
    fun playPlayerMove(move: ChessMove): Boolean {
        if (mode != ChessGameMode.VS_COMPUTER || status != ChessStatus.PLAYER_TURN || move !in legalMoves(ChessColor.WHITE)) return false
        applyMoveForSide(move, ChessColor.WHITE, showAsBotMove = false)
        return true
    }

    /**
     * Same checks as playPlayerMove, but for Black while the status is BOT_THINKING; the move is
     * recorded as lastBotMove.
     */
    fun playBotMove(move: ChessMove): Boolean {
        if (mode != ChessGameMode.VS_COMPUTER || status != ChessStatus.BOT_THINKING || move !in legalMoves(ChessColor.BLACK)) return false
        applyMoveForSide(move, ChessColor.BLACK, showAsBotMove = true)
        return true
    }

    /**
     * Two-player entry point: the side comes from WHITE_TURN or BLACK_TURN, and any finished
     * status rejects the move.
     */
    fun playLocalMove(move: ChessMove): Boolean {
        if (!mode.isTwoPlayer) return false
        val side = when (status) {
            ChessStatus.WHITE_TURN -> ChessColor.WHITE
            ChessStatus.BLACK_TURN -> ChessColor.BLACK
            else -> return false
        }
        if (move !in legalMoves(side)) return false
        applyMoveForSide(move, side, showAsBotMove = false)
        return true
    }

    /**
     * Common path for every accepted move, where order matters. The snapshot is taken before
     * anything changes, so undo returns to this position. The captured piece is read before
     * applyMove overwrites the target square. White's captures add to playerCaptureScore and
     * Black's to botCaptureScore, in two-player mode too.
     */
    private fun applyMoveForSide(move: ChessMove, side: ChessColor, showAsBotMove: Boolean) {
        history += snapshot()
        val capturedPiece = capturedPiece(move)
        lastCapturedPiece = capturedPiece
        lastCapturedSquare = when {
            capturedPiece == null -> null
            move.isEnPassant -> ChessSquare(move.from.row, move.to.column)
            else -> move.to
        }
        if (side == ChessColor.WHITE) {
            lastPlayerMove = move
            lastPlayerCapturedPiece = capturedPiece
            playerCaptureScore += capturedPiece?.type?.captureValue ?: 0
        } else {
            // A Black move clears White's last-move markers, so they only describe a White move
            // that has not yet been answered.
            lastPlayerMove = null
            lastPlayerCapturedPiece = null
            botCaptureScore += capturedPiece?.type?.captureValue ?: 0
        }
        applyMove(move)
        lastMove = move
        lastBotMove = if (showAsBotMove) move else null
        // Counted before finishTurn, so the status is decided on the updated position and
        // counters.
        moveCount++
        finishTurn(side)
    }

    /**
     * Finds Black's legal move whose uciNotation equals the trimmed, lower-cased text, e.g. ' E7E5
     * ' becomes 'e7e5'. playBotMove then repeats the status and legality checks. Text that matches
     * no legal move returns false.
     */
    fun playBotMoveUci(uciMove: String): Boolean {
        val normalized = uciMove.trim().lowercase()
        val move = legalMoves(ChessColor.BLACK).firstOrNull { it.uciNotation == normalized } ?: return false
        return playBotMove(move)
    }

    /**
     * Two-player games step back exactly one move. Against the computer it pops snapshots until
     * one with PLAYER_TURN is restored. After a White move and a Black reply, the first pop gives
     * the BOT_THINKING position and the second the PLAYER_TURN one. If the stack empties first, it
     * returns false and keeps the earliest restored position.
     */
    fun undoToPlayerTurn(): Boolean {
        if (mode.isTwoPlayer) {
            val previous = history.removeLastOrNull() ?: return false
            // Calls the private Snapshot overload, which leaves the already shortened history as
            // it is.
            restore(previous)
            return true
        }
        while (true) {
            val previous = history.removeLastOrNull() ?: return false
            restore(previous)
            if (status == ChessStatus.PLAYER_TURN || history.isEmpty()) return status == ChessStatus.PLAYER_TURN
        }
    }

    /**
     * Hands the turn to the other colour and sets the status. If that side has no legal reply, it
     * is checkmate when in check and otherwise stalemate, which counts as DRAW.
     */
    private fun finishTurn(movingColor: ChessColor) {
        turn = movingColor.opposite
        status = when {
            legalMoves(turn).isEmpty() -> {
                if (isInCheck(turn)) winningStatus(movingColor) else ChessStatus.DRAW
            }
            // 100 half-moves without a pawn move or capture is the fifty-move draw. It is tested
            // after checkmate, so a mate on that move still wins.
            halfmoveClock >= 100 -> ChessStatus.DRAW
            else -> turnStatus(turn)
        }
    }

    /**
     * Maps a colour to the to-move status of the current mode.
     */
    private fun turnStatus(color: ChessColor): ChessStatus {
        return if (mode.isTwoPlayer) {
            if (color == ChessColor.WHITE) ChessStatus.WHITE_TURN else ChessStatus.BLACK_TURN
        } else {
            if (color == ChessColor.WHITE) ChessStatus.PLAYER_TURN else ChessStatus.BOT_THINKING
        }
    }

    /**
     * Maps the winning colour to the win status of the current mode.
     */
    private fun winningStatus(color: ChessColor): ChessStatus {
        return if (mode.isTwoPlayer) {
            if (color == ChessColor.WHITE) ChessStatus.WHITE_WON else ChessStatus.BLACK_WON
        } else {
            if (color == ChessColor.WHITE) ChessStatus.PLAYER_WON else ChessStatus.BOT_WON
        }
    }

    /**
     * Collects moves that follow each piece's movement rules but may leave the own king attacked;
     * legalMoves(color) filters those out. No move ever targets a king, because every generator
     * skips enemy kings.
     */
    private fun pseudoLegalMoves(color: ChessColor): List<ChessMove> {
        val moves = mutableListOf<ChessMove>()
        // Squares are sorted by row then column so the move order does not depend on map insertion
        // order. The computer's fallback in ScheduleBotMove takes the first legal move, so it relies
        // on this order.
        val squares = mutableBoard.keys.sortedWith(compareBy<ChessSquare> { it.row }.thenBy { it.column })
        for (from in squares) {
            val piece = mutableBoard[from] ?: continue
            if (piece.color != color) continue
            when (piece.type) {
                ChessPieceType.PAWN -> addPawnMoves(from, color, moves)
                ChessPieceType.KNIGHT -> addJumpMoves(from, color, knightOffsets, moves)
                ChessPieceType.BISHOP -> addSlidingMoves(from, color, diagonalDirections, moves)
                ChessPieceType.ROOK -> addSlidingMoves(from, color, straightDirections, moves)
                ChessPieceType.QUEEN -> addSlidingMoves(from, color, allDirections, moves)
                ChessPieceType.KING -> {
                    addJumpMoves(from, color, allDirections, moves)
                    addCastlingMoves(from, color, moves)
                }
            }
        }
        return moves
    }

    /**
     * White moves toward row 0 and Black toward row 7. A pawn on its start row may also step two
     * squares, but only when both squares ahead are empty, which the nesting enforces.
     */
    private fun addPawnMoves(from: ChessSquare, color: ChessColor, moves: MutableList<ChessMove>) {
        val direction = if (color == ChessColor.WHITE) -1 else 1
        val startRow = if (color == ChessColor.WHITE) 6 else 1
        val promotionRow = if (color == ChessColor.WHITE) 0 else 7
        val one = ChessSquare(from.row + direction, from.column)
        if (isOnBoard(one) && mutableBoard[one] == null) {
            addPawnMove(from, one, promotionRow, moves)
            // No bounds check is needed, because the double step only starts from row 6 or row 1
            // and lands on row 4 or row 3.
            val two = ChessSquare(from.row + direction * 2, from.column)
            if (from.row == startRow && mutableBoard[two] == null) {
                moves += ChessMove(from, two)
            }
        }
        listOf(-1, 1).forEach { colStep ->
            val to = ChessSquare(from.row + direction, from.column + colStep)
            if (!isOnBoard(to)) return@forEach
            val target = mutableBoard[to]
            if (target != null && target.color != color && target.type != ChessPieceType.KING) {
                addPawnMove(from, to, promotionRow, moves)
            } else if (target == null && to == enPassantTarget) {
                moves += ChessMove(from, to, isEnPassant = true)
            }
        }
    }

    /**
     * A move onto the last row is added four times, once per promotion piece, so that legality
     * checks and UCI matching can tell them apart. Other moves are added once with no promotion.
     */
    private fun addPawnMove(from: ChessSquare, to: ChessSquare, promotionRow: Int, moves: MutableList<ChessMove>) {
        if (to.row == promotionRow) {
            listOf(ChessPieceType.QUEEN, ChessPieceType.ROOK, ChessPieceType.BISHOP, ChessPieceType.KNIGHT).forEach { promotion ->
                moves += ChessMove(from, to, promotion = promotion)
            }
        } else {
            moves += ChessMove(from, to)
        }
    }

    /**
     * Single steps for knights and kings: a target is accepted when it is empty or holds an enemy
     * piece that is not a king.
     */
    private fun addJumpMoves(from: ChessSquare, color: ChessColor, offsets: List<Pair<Int, Int>>, moves: MutableList<ChessMove>) {
        offsets.forEach { (rowStep, colStep) ->
            val to = ChessSquare(from.row + rowStep, from.column + colStep)
            if (!isOnBoard(to)) return@forEach
            val target = mutableBoard[to]
            // With an empty target both safe calls give null, so the test passes; a piece of the
            // mover's own colour or an enemy king fails it.
            if (target?.color != color && target?.type != ChessPieceType.KING) {
                moves += ChessMove(from, to)
            }
        }
    }

    /**
     * Walks each direction to the edge, adding empty squares. The first occupied square ends the
     * ray and is added only if it holds an enemy piece that is not a king.
     */
    private fun addSlidingMoves(from: ChessSquare, color: ChessColor, directions: List<Pair<Int, Int>>, moves: MutableList<ChessMove>) {
        directions.forEach { (rowStep, colStep) ->
            var row = from.row + rowStep
            var col = from.column + colStep
            while (isOnBoard(row, col)) {
                val to = ChessSquare(row, col)
                val target = mutableBoard[to]
                if (target == null) {
                    moves += ChessMove(from, to)
                } else {
                    if (target.color != color && target.type != ChessPieceType.KING) {
                        moves += ChessMove(from, to)
                    }
                    break
                }
                row += rowStep
                col += colStep
            }
        }
    }

    /**
     * Adds castling only for a king on its home square (row 7 for White, row 0 for Black, column
     * 4) that is not in check. The king lands on column 6 king-side or column 2 queen-side;
     * applyMove then moves the rook.
     */
    private fun addCastlingMoves(from: ChessSquare, color: ChessColor, moves: MutableList<ChessMove>) {
        if (isInCheck(color)) return
        val kingStartSquare = ChessSquare(if (color == ChessColor.WHITE) 7 else 0, 4)
        if (from != kingStartSquare) return

        if (canCastle(color, kingSide = true, row = from.row)) {
            moves += ChessMove(from, ChessSquare(from.row, 6), isCastle = true)
        }
        if (canCastle(color, kingSide = false, row = from.row)) {
            moves += ChessMove(from, ChessSquare(from.row, 2), isCastle = true)
        }
    }

    /**
     * Requires the stored right, the mover's own rook on the corner and every square between king
     * and rook empty. Neither the square the king crosses nor its landing square may be attacked.
     * Queen-side, column 1 must also be empty, although the king never crosses it.
     */
    private fun canCastle(color: ChessColor, kingSide: Boolean, row: Int): Boolean {
        val right = if (color == ChessColor.WHITE) {
            if (kingSide) rights.whiteKingSide else rights.whiteQueenSide
        } else {
            if (kingSide) rights.blackKingSide else rights.blackQueenSide
        }
        if (!right) return false
        val rookCol = if (kingSide) 7 else 0
        val between = if (kingSide) listOf(5, 6) else listOf(1, 2, 3)
        if (mutableBoard[ChessSquare(row, rookCol)] != ChessPiece(ChessPieceType.ROOK, color)) return false
        if (between.any { mutableBoard[ChessSquare(row, it)] != null }) return false
        val passThroughCol = if (kingSide) 5 else 3
        val destinationCol = if (kingSide) 6 else 2
        return !isSquareAttacked(ChessSquare(row, passThroughCol), color.opposite) &&
            !isSquareAttacked(ChessSquare(row, destinationCol), color.opposite)
    }

    /**
     * Changes only the board, the castling rights, the en passant target and the halfmove clock;
     * turn, status, history and the last-move fields are left to the caller. A move from an empty
     * square does nothing.
     */
    private fun applyMove(move: ChessMove) {
        val piece = mutableBoard.remove(move.from) ?: return
        // Read before the mover is placed, so a rook captured on its corner still cancels the
        // opponent's castling right.
        val captured = mutableBoard[move.to]
        updateRightsForCaptured(captured, move.to)
        if (move.isEnPassant) {
            mutableBoard.remove(ChessSquare(move.from.row, move.to.column))
        }
        when (piece.type) {
            // Only a rook leaving its home corner clears a right, because revokeRights ignores
            // other squares.
            ChessPieceType.ROOK -> revokeRights(piece.color, move.from)
            ChessPieceType.KING -> {
                revokeRights(piece.color, null)
                if (move.isCastle) {
                    val rookFrom = if (move.to.column > move.from.column) 7 else 0
                    val rookTo = if (move.to.column > move.from.column) 5 else 3
                    // King-side the rook goes from column 7 to 5 and queen-side from 0 to 3; which
                    // side is chosen by whether the king moved toward higher or lower columns.
                    mutableBoard[ChessSquare(move.from.row, rookTo)] = mutableBoard.remove(ChessSquare(move.from.row, rookFrom)) ?: ChessPiece(ChessPieceType.ROOK, piece.color)
                }
            }
            else -> Unit
        }
        // A pawn reaching row 0 or 7 becomes the move's promotion piece, or a queen if the move
        // names none.
        val promoted = if (piece.type == ChessPieceType.PAWN && move.to.row in listOf(0, 7)) {
            move.promotion ?: ChessPieceType.QUEEN
        } else {
            piece.type
        }
        mutableBoard[move.to] = ChessPiece(promoted, piece.color)
        // A double step sets the target to the square in between, e.g. from row 6 to row 4 gives
        // row 5 in the same column.
        enPassantTarget = if (piece.type == ChessPieceType.PAWN && kotlin.math.abs(move.to.row - move.from.row) == 2) {
            ChessSquare((move.to.row + move.from.row) / 2, move.from.column)
        } else {
            null
        }
        // Reset on a pawn move or a capture. En passant is listed separately because its target
        // square is empty, so captured is null for it.
        halfmoveClock = if (piece.type == ChessPieceType.PAWN || captured != null || move.isEnPassant) 0 else halfmoveClock + 1
    }

    /**
     * Checks pawn, knight and king contacts first, then the four diagonal and four straight rays,
     * and returns at the first attacker found.
     */
    private fun isSquareAttacked(target: ChessSquare, attacker: ChessColor): Boolean {
        // Row an attacking pawn would stand on, one step behind the target from the attacker's view
        val pawnRow = target.row - if (attacker == ChessColor.WHITE) -1 else 1
        // For attacker White and target row 4, pawnRow is 5, so a White pawn on row 5 in an
        // adjacent column attacks the target.
        listOf(target.column - 1, target.column + 1).forEach { col ->
            if (mutableBoard[ChessSquare(pawnRow, col)] == ChessPiece(ChessPieceType.PAWN, attacker)) return true
        }

        // Knight and king contacts match only that exact piece of the attacking colour; other
        // pieces on those squares are ignored.
        knightOffsets.forEach { (rowStep, colStep) ->
            if (mutableBoard[ChessSquare(target.row + rowStep, target.column + colStep)] == ChessPiece(ChessPieceType.KNIGHT, attacker)) return true
        }

        allDirections.forEach { (rowStep, colStep) ->
            if (mutableBoard[ChessSquare(target.row + rowStep, target.column + colStep)] == ChessPiece(ChessPieceType.KING, attacker)) return true
        }

        diagonalDirections.forEach { (rowStep, colStep) ->
            if (rayContainsAttacker(target, rowStep, colStep, attacker, setOf(ChessPieceType.BISHOP, ChessPieceType.QUEEN))) return true
        }
        straightDirections.forEach { (rowStep, colStep) ->
            if (rayContainsAttacker(target, rowStep, colStep, attacker, setOf(ChessPieceType.ROOK, ChessPieceType.QUEEN))) return true
        }
        return false
    }

    /**
     * The first piece met along the ray decides. It counts only if it has the attacker's colour
     * and one of the given types, so any piece in between blocks the line.
     */
    private fun rayContainsAttacker(from: ChessSquare, rowStep: Int, colStep: Int, attacker: ChessColor, types: Set<ChessPieceType>): Boolean {
        var row = from.row + rowStep
        var col = from.column + colStep
        while (isOnBoard(row, col)) {
            val piece = mutableBoard[ChessSquare(row, col)]
            if (piece != null) return piece.color == attacker && piece.type in types
            row += rowStep
            col += colStep
        }
        return false
    }

    /**
     * A captured rook clears its owner's right only if it stood on that owner's home corner, which
     * revokeRights checks.
     */
    private fun updateRightsForCaptured(piece: ChessPiece?, square: ChessSquare) {
        if (piece?.type == ChessPieceType.ROOK) {
            revokeRights(piece.color, square)
        }
    }

    /**
     * A null square means the king moved and clears that colour's king-side and queen-side
     * rights. A rook leaving or being taken on its home corner clears just that side. Any other
     * square changes nothing.
     */
    private fun revokeRights(color: ChessColor, rookSquare: ChessSquare?) {
        when (color) {
            ChessColor.WHITE -> when (rookSquare) {
                null -> {
                    rights.whiteKingSide = false
                    rights.whiteQueenSide = false
                }
                ChessSquare(7, 0) -> rights.whiteQueenSide = false
                ChessSquare(7, 7) -> rights.whiteKingSide = false
            }
            ChessColor.BLACK -> when (rookSquare) {
                null -> {
                    rights.blackKingSide = false
                    rights.blackQueenSide = false
                }
                ChessSquare(0, 0) -> rights.blackQueenSide = false
                ChessSquare(0, 7) -> rights.blackKingSide = false
            }
        }
    }

    /**
     * Captures every field except the history itself. The rights are copied because CastlingRights
     * is mutated in place and would otherwise change inside stored snapshots.
     */
    private fun snapshot(): Snapshot {
        return Snapshot(
            board = mutableBoard.toMap(),
            turn = turn,
            status = status,
            lastMove = lastMove,
            lastBotMove = lastBotMove,
            moveCount = moveCount,
            rights = rights.copy(),
            enPassantTarget = enPassantTarget,
            halfmoveClock = halfmoveClock,
            lastCapturedPiece = lastCapturedPiece,
            lastCapturedSquare = lastCapturedSquare,
            lastPlayerMove = lastPlayerMove,
            lastPlayerCapturedPiece = lastPlayerCapturedPiece,
            playerCaptureScore = playerCaptureScore,
            botCaptureScore = botCaptureScore
        )
    }

    /**
     * Converts a snapshot to the public per-position type used inside ChessGameState.history; it
     * carries no nested history.
     */
    private fun Snapshot.toState(): ChessPositionState {
        return ChessPositionState(
            board = board,
            turn = turn,
            status = status,
            lastMove = lastMove,
            lastBotMove = lastBotMove,
            moveCount = moveCount,
            rights = ChessCastlingRights(
                whiteKingSide = rights.whiteKingSide,
                whiteQueenSide = rights.whiteQueenSide,
                blackKingSide = rights.blackKingSide,
                blackQueenSide = rights.blackQueenSide
            ),
            enPassantTarget = enPassantTarget,
            halfmoveClock = halfmoveClock,
            lastCapturedPiece = lastCapturedPiece,
            lastCapturedSquare = lastCapturedSquare,
            lastPlayerMove = lastPlayerMove,
            lastPlayerCapturedPiece = lastPlayerCapturedPiece,
            playerCaptureScore = playerCaptureScore,
            botCaptureScore = botCaptureScore
        )
    }

    /**
     * Reverse of toState: builds a new private CastlingRights from the public flags.
     */
    private fun ChessPositionState.toSnapshot(): Snapshot {
        return Snapshot(
            board = board,
            turn = turn,
            status = status,
            lastMove = lastMove,
            lastBotMove = lastBotMove,
            moveCount = moveCount,
            rights = CastlingRights(
                whiteKingSide = rights.whiteKingSide,
                whiteQueenSide = rights.whiteQueenSide,
                blackKingSide = rights.blackKingSide,
                blackQueenSide = rights.blackQueenSide
            ),
            enPassantTarget = enPassantTarget,
            halfmoveClock = halfmoveClock,
            lastCapturedPiece = lastCapturedPiece,
            lastCapturedSquare = lastCapturedSquare,
            lastPlayerMove = lastPlayerMove,
            lastPlayerCapturedPiece = lastPlayerCapturedPiece,
            playerCaptureScore = playerCaptureScore,
            botCaptureScore = botCaptureScore
        )
    }

    /**
     * Writes a snapshot back into every field but leaves history alone, since callers pop the
     * stack themselves. The rights are copied again, so later moves cannot change the stored
     * snapshot.
     */
    private fun restore(snapshot: Snapshot) {
        mutableBoard.clear()
        mutableBoard.putAll(snapshot.board)
        turn = snapshot.turn
        status = snapshot.status
        lastMove = snapshot.lastMove
        lastBotMove = snapshot.lastBotMove
        moveCount = snapshot.moveCount
        rights = snapshot.rights.copy()
        enPassantTarget = snapshot.enPassantTarget
        halfmoveClock = snapshot.halfmoveClock
        lastCapturedPiece = snapshot.lastCapturedPiece
        lastCapturedSquare = snapshot.lastCapturedSquare
        lastPlayerMove = snapshot.lastPlayerMove
        lastPlayerCapturedPiece = snapshot.lastPlayerCapturedPiece
        playerCaptureScore = snapshot.playerCaptureScore
        botCaptureScore = snapshot.botCaptureScore
    }

    /**
     * Builds a separate game for legality tests. It copies the board, turn, status, counters,
     * rights and en passant target. History, scores and capture markers keep their reset values,
     * because the test only applies one move and checks for check.
     */
    private fun copyForSearch(): ChessGame {
        // The constructor runs reset, and its opening position is cleared on the next line.
        return ChessGame(difficulty, mode).also {
            it.mutableBoard.clear()
            it.mutableBoard.putAll(mutableBoard)
            it.turn = turn
            it.status = status
            it.lastMove = lastMove
            it.lastBotMove = lastBotMove
            it.moveCount = moveCount
            it.rights = rights.copy()
            it.enPassantTarget = enPassantTarget
            it.halfmoveClock = halfmoveClock
        }
    }

    private fun isOnBoard(square: ChessSquare): Boolean = isOnBoard(square.row, square.column)
    /**
     * A square is on the board only when both its row and its column lie in 0..7.
     */
    private fun isOnBoard(row: Int, column: Int): Boolean = row in 0..7 && column in 0..7

    /**
     * FEN letter for a piece: lower case for Black and upper case for White, e.g. a white knight
     * gives 'N'.
     */
    private val ChessPiece.fenSymbol: Char
        get() {
            val symbol = when (type) {
                ChessPieceType.PAWN -> 'p'
                ChessPieceType.KNIGHT -> 'n'
                ChessPieceType.BISHOP -> 'b'
                ChessPieceType.ROOK -> 'r'
                ChessPieceType.QUEEN -> 'q'
                ChessPieceType.KING -> 'k'
            }
            return if (color == ChessColor.WHITE) symbol.uppercaseChar() else symbol
        }

    /**
     * All four rights start true; during play only revokeRights changes them, and only to false.
     */
    private data class CastlingRights(
        var whiteKingSide: Boolean = true,
        var whiteQueenSide: Boolean = true,
        var blackKingSide: Boolean = true,
        var blackQueenSide: Boolean = true
    )

    /**
     * One undo step: the full position plus the display and score fields as they were before a
     * move.
     */
    private data class Snapshot(
        val board: Map<ChessSquare, ChessPiece>,
        val turn: ChessColor,
        val status: ChessStatus,
        val lastMove: ChessMove?,
        val lastBotMove: ChessMove?,
        val moveCount: Int,
        val rights: CastlingRights,
        val enPassantTarget: ChessSquare?,
        val halfmoveClock: Int,
        val lastCapturedPiece: ChessPiece?,
        val lastCapturedSquare: ChessSquare?,
        val lastPlayerMove: ChessMove?,
        val lastPlayerCapturedPiece: ChessPiece?,
        val playerCaptureScore: Int,
        val botCaptureScore: Int
    )

    /**
     * The eight L-shaped jumps, used both to generate knight moves and to find knights attacking a
     * square.
     */
    private val knightOffsets = listOf(-2 to -1, -2 to 1, -1 to -2, -1 to 2, 1 to -2, 1 to 2, 2 to -1, 2 to 1)
    private val straightDirections = listOf(-1 to 0, 1 to 0, 0 to -1, 0 to 1)
    private val diagonalDirections = listOf(-1 to -1, -1 to 1, 1 to -1, 1 to 1)
    /**
     * Used for single king steps in addJumpMoves, for king contacts in isSquareAttacked and as the
     * queen's eight rays in addSlidingMoves.
     */
    private val allDirections = listOf(-1 to -1, -1 to 0, -1 to 1, 0 to -1, 0 to 1, 1 to -1, 1 to 0, 1 to 1)
}
