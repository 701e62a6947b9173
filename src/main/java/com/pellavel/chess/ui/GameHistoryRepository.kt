/*
 * Persists game records as one JSON array string in private shared preferences. Every change loads
 * the whole list, edits it in memory and saves it back whole, so load and save must agree on keys
 * and value formats. Loading tolerates bad values: unknown enum names fall back to defaults, blank
 * optional strings become null, and any parse error yields an empty list.
 */
package com.pellavel.chess.ui

import android.content.Context
import com.pellavel.chess.domain.ChessDifficulty
import com.pellavel.chess.domain.ChessGameMode
import com.pellavel.chess.domain.ChessGameRecord
import com.pellavel.chess.domain.ChessStatus
import org.json.JSONArray
import org.json.JSONObject

class GameHistoryRepository(
    context: Context,
) {
    /**
     * Using the application context keeps the repository from holding an activity context.
     */
    private val preferences = context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    fun load(): List<ChessGameRecord> {
        val raw = preferences.getString(KEY_RECORDS, null) ?: return emptyList()
        return try {
            val array = JSONArray(raw)
            val records = mutableListOf<ChessGameRecord>()
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                // Some stored names map to differently named difficulty levels.
                val difficulty = when (item.optString(KEY_DIFFICULTY)) {
                    "BEGINNER" -> ChessDifficulty.STOCKFISH_BEGINNER
                    "MASTER" -> ChessDifficulty.STOCKFISH_ADVANCED
                    "TACTICIAN" -> ChessDifficulty.STOCKFISH_TACTICIAN
                    "STOCKFISH" -> ChessDifficulty.STOCKFISH_MASTER
                    else -> runCatching {
                        // Any other name is parsed directly, and an unknown or empty name falls
                        // back to the beginner level.
                        ChessDifficulty.valueOf(item.optString(KEY_DIFFICULTY))
                    }.getOrDefault(ChessDifficulty.STOCKFISH_BEGINNER)
                }
                // A record without a moves array loads with no moves.
                val moves = item.optJSONArray(KEY_MOVES) ?: JSONArray()
                records += ChessGameRecord(
                    id = item.optLong(KEY_ID),
                    createdAt = item.optLong(KEY_CREATED_AT),
                    difficulty = difficulty,
                    moves = buildList {
                        for (moveIndex in 0 until moves.length()) {
                            add(moves.optString(moveIndex))
                        }
                    },
                    result = item.optString(KEY_RESULT).takeIf { it.isNotBlank() }?.let {
                        // A blank result means no result, and an unrecognized status name also
                        // becomes null.
                        runCatching { ChessStatus.valueOf(it) }.getOrNull()
                    },
                    mode = runCatching {
                        // A missing or unknown mode defaults to playing against the computer.
                        ChessGameMode.valueOf(item.optString(KEY_MODE))
                    }.getOrDefault(ChessGameMode.VS_COMPUTER),
                    event = item.optString(KEY_EVENT),
                    whitePlayer = item.optString(KEY_WHITE_PLAYER).ifBlank { "白方" },
                    blackPlayer = item.optString(KEY_BLACK_PLAYER).ifBlank { "黑方" },
                    isFavorite = item.optBoolean(KEY_IS_FAVORITE, false),
                    teamId = item.optString(KEY_TEAM_ID).takeIf { it.isNotBlank() },
                    challengeId = item.optString(KEY_CHALLENGE_ID).takeIf { it.isNotBlank() },
                )
            }
            // Newest first; records with equal timestamps keep their stored order because the sort
            // is stable.
            records.sortedByDescending { it.createdAt }
        } catch (_: Throwable) {
            // One malformed entry empties the whole result. The stored string stays until the next
            // save, which then writes only what this load returned.
            emptyList()
        }
    }

    fun upsert(record: ChessGameRecord) {
        // Removing the same id first makes this insert-or-replace. For example, upserting id 7
        // when id 7 exists leaves one record with id 7, the new one.
        val records = load().filterNot { it.id == record.id }
        save((records + record).sortedByDescending { it.createdAt })
    }

    fun delete(id: Long) {
        save(load().filterNot { it.id == id })
    }

    fun reassignTeamIds(fromIds: Set<String>, toId: String) {
        // An empty source set or a blank target changes nothing.
        if (fromIds.isEmpty() || toId.isBlank()) return
        val records = load()
        var changed = false
        val reassigned = records.map { record ->
            val teamId = record.teamId
            if (teamId != null && teamId in fromIds) {
                changed = true
                record.copy(teamId = toId)
            } else {
                record
            }
        }
        // The write is skipped when no record matched.
        if (changed) save(reassigned)
    }

    private fun save(records: List<ChessGameRecord>) {
        val array = JSONArray()
        records.forEach { record ->
            array.put(
                JSONObject().apply {
                    put(KEY_ID, record.id)
                    put(KEY_CREATED_AT, record.createdAt)
                    /**
                     * Difficulty is stored by enum name and read back with valueOf, so renaming a
                     * constant changes how older records load.
                     */
                    put(KEY_DIFFICULTY, record.difficulty.name)
                    put(KEY_MODE, record.mode.name)
                    put(KEY_EVENT, record.event)
                    put(KEY_WHITE_PLAYER, record.whitePlayer)
                    put(KEY_BLACK_PLAYER, record.blackPlayer)
                    put(KEY_IS_FAVORITE, record.isFavorite)
                    /**
                     * Null ids are stored as empty strings, which load turns back into null.
                     */
                    put(KEY_TEAM_ID, record.teamId.orEmpty())
                    put(KEY_CHALLENGE_ID, record.challengeId.orEmpty())
                    put(KEY_RESULT, record.result?.name.orEmpty())
                    put(KEY_MOVES, JSONArray().apply { record.moves.forEach { put(it) } })
                },
            )
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // an immediate load sees the new list.
        preferences.edit().putString(KEY_RECORDS, array.toString()).apply()
    }

    private companion object {
        const val PREFERENCES = "chess_game_history"
        const val KEY_RECORDS = "records"
        const val KEY_ID = "id"
        const val KEY_CREATED_AT = "createdAt"
        const val KEY_DIFFICULTY = "difficulty"
        const val KEY_MODE = "mode"
        const val KEY_EVENT = "event"
        const val KEY_WHITE_PLAYER = "whitePlayer"
        const val KEY_BLACK_PLAYER = "blackPlayer"
        const val KEY_TEAM_ID = "teamId"
        const val KEY_CHALLENGE_ID = "challengeId"
        const val KEY_IS_FAVORITE = "isFavorite"
        const val KEY_RESULT = "result"
        const val KEY_MOVES = "moves"
    }
}
