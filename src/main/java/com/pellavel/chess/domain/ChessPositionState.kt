package com.pellavel.chess.domain

/**
 * One undo-history entry of ChessGameState: the position and bookkeeping just before a move.
 */
data class ChessPositionState(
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
    val botCaptureScore: Int
)
