/*
 * Immutable game snapshot: pieces keyed by square, side to move, castling and en passant data,
 * halfmove clock, latest player and bot moves and captures, both capture scores, and a list of
 * position states.
 */
package com.pellavel.chess.domain

data class ChessGameState(
    val board: Map<ChessSquare, ChessPiece>,
    val turn: ChessColor,
    val status: ChessStatus,
    val lastMove: ChessMove?,
    val lastBotMove: ChessMove?,
    val moveCount: Int,
    val rights: ChessCastlingRights,
    val enPassantTarget: ChessSquare?,
    val halfmoveClock: Int,
    val lastCapturedPiece: ChessPiece?,
    val lastCapturedSquare: ChessSquare?,
    val lastPlayerMove: ChessMove?,
    val lastPlayerCapturedPiece: ChessPiece?,
    val playerCaptureScore: Int,
    val botCaptureScore: Int,
    val history: List<ChessPositionState>
)
