/*
 * Keeps the user's chess teams, display name, local member id and per-server sessions in one
 * private SharedPreferences file. Teams are stored as a JSON array, while sessions and
 * team-to-server links are JSON objects keyed by server URL or team id. loadAll decodes the stored
 * string on every call, and methods that change a team load the list, copy it, then hand the whole
 * list to saveAll, which re-encodes it and settles the active team id. A team counts as
 * server-hosted only when serverUrlForTeam resolves a URL for it, and that split drives the
 * one-local-team rule in create and ensureFaceToFaceTeam. The older single-team and single-session
 * keys are still read as fallbacks.
 */
package com.pellavel.chess.ui

import android.content.Context
import android.content.SharedPreferences
import com.pellavel.chess.domain.ChessTeam
import com.pellavel.chess.domain.TeamChallenge
import com.pellavel.chess.domain.TeamChallengeStatus
import com.pellavel.chess.domain.TeamInvite
import com.pellavel.chess.domain.TeamMember
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

// JSON-backed local team storage.
class TeamRepository(context: Context) {
    /**
     * Teams are stored as one JSON array so the user can belong to several teams at the same
     * time. The old single-team key is still read for older installs.
     */
    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    /**
     * The stored name is trimmed, and a missing or blank value falls back to DEFAULT_DISPLAY_NAME,
     * so a stored " Ann " reads as "Ann".
     */
    fun getDisplayName(): String =
        preferences.getString(KEY_DISPLAY_NAME, null)?.trim().orEmpty().ifBlank {
            DEFAULT_DISPLAY_NAME
        }

    /**
     * Creates a random UUID on the first call and persists it, so later calls and launches get the
     * same id; apply() writes to disk asynchronously, but the in-memory preferences hold the value
     * for the next read at once.
     */
    fun getLocalMemberId(): String {
        val existing = preferences.getString(KEY_LOCAL_MEMBER_ID, null)
        if (existing != null) return existing
        val generated = UUID.randomUUID().toString()
        preferences.edit().putString(KEY_LOCAL_MEMBER_ID, generated).apply()
        return generated
    }

    /**
     * Looks in the per-server JSON object first and uses the older flat keys only when there is no
     * entry for this URL; an entry that exists but lacks a nonblank token or user id returns null
     * straight away.
     */
    fun loadServerSession(serverUrl: String): TeamServerSession? {
        // The normalized base is both the lookup key and the serverUrl of the returned session, so
        // it must be normalized the same way as in saveServerTeam and knownServerUrls.
        val base = serverUrl.trim().trimEnd(*charArrayOf())
        val session =
            runCatching {
                val sessions =
                    preferences.getString(KEY_SERVER_SESSIONS, "{}")?.let(::JSONObject) ?: JSONObject()
                sessions.optJSONObject(base)
            }.getOrNull()
        if (session != null) {
            val token = session.optString(KEY_SERVER_TOKEN).takeIf { it.isNotBlank() }
                ?: return null
            val userId = session.optString(KEY_SERVER_USER_ID).takeIf { it.isNotBlank() }
                ?: return null
            return TeamServerSession(
                serverUrl = base,
                token = token,
                userId = userId,
                displayName =
                    session.optString(KEY_SERVER_DISPLAY_NAME).ifBlank { getDisplayName() },
                serverPublicKeyHash =
                    session.optString(KEY_SERVER_PUBLIC_KEY_HASH).takeIf { it.isNotBlank() },
            )
        }
        // Older installs stored a single session tied to KEY_SERVER_URL; fall back to it.
        if (preferences.getString(KEY_SERVER_URL, null) != base) return null
        // The older keys are reached only when KEY_SERVER_URL equals the normalized URL exactly,
        // and both token and user id must be present and nonblank.
        val token = preferences.getString(KEY_SERVER_TOKEN, null).takeIf { it.isNullOrBlank() == false }
            ?: return null
        val userId = preferences.getString(KEY_SERVER_USER_ID, null).takeIf { it.isNullOrBlank() == false }
            ?: return null
        return TeamServerSession(
            serverUrl = base,
            token = token,
            userId = userId,
            displayName = preferences.getString(KEY_SERVER_DISPLAY_NAME, null) ?: "",
            serverPublicKeyHash = preferences.getString(KEY_SERVER_PUBLIC_KEY_HASH, null).takeIf { it.isNullOrBlank() == false },
        )
    }

    /**
     * Persists the joined team as a remembered local entry and stores its server session against
     * the per-server bucket.
     */
    fun saveServerTeam(result: TeamServerJoinResult): ChessTeam {
        // Builds the local copy from the server result; the only thing carried over from the
        // previously stored copy of each challenge is its recordId.
        val serverTeam = result.team
        val previous = loadAll().firstOrNull { it.id == serverTeam.id }
        val previousChallenges = previous?.challenges.orEmpty()
        val serverMembers = serverTeam.members
        // Challenge names come from the current member list; a participant missing from it gets
        // the session's display name when that participant is this user, otherwise an empty name.
        val memberNamesById = serverMembers.associate { it.id to it.displayName }
        val team =
            ChessTeam(
                id = serverTeam.id,
                name = serverTeam.name,
                inviteCode = serverTeam.inviteCode,
                ownerId = serverTeam.ownerId,
                members =
                    serverMembers.map {
                        // A member is flagged as owner either by the server's "owner" role string
                        // or by matching the team's ownerId, so a mismatch between the two still
                        // marks them.
                        TeamMember(it.id, it.displayName, it.role == "owner" || it.id == serverTeam.ownerId, it.online, it.isBot)
                    },
                challenges =
                    serverTeam.challenges.map { challenge ->
                        val previousChallenge = previousChallenges.firstOrNull { it.id == challenge.id }
                        TeamChallenge(
                            id = challenge.id,
                            teamId = challenge.teamId,
                            challengerId = challenge.challengerId,
                            challengerName = memberNamesById[challenge.challengerId] ?: if (challenge.challengerId == result.session.userId) result.session.displayName else "",
                            challengedId = challenge.challengedId,
                            challengedName = memberNamesById[challenge.challengedId] ?: if (challenge.challengedId == result.session.userId) result.session.displayName else "",
                            createdAt = challenge.createdAt,
                            status = when {
                                // Order matters: an accepted challenge that already has a local
                                // record id becomes COMPLETED, which only the local copy can know,
                                // and any unrecognised status string falls to PENDING. For
                                // example, server "accepted" with a previous recordId of 42 gives
                                // COMPLETED with recordId 42.
                                challenge.status == "accepted" && previousChallenge?.recordId != null -> TeamChallengeStatus.COMPLETED
                                challenge.status == "accepted" -> TeamChallengeStatus.ACCEPTED
                                challenge.status == "declined" -> TeamChallengeStatus.DECLINED
                                else -> TeamChallengeStatus.PENDING
                            },
                            recordId = previousChallenge?.recordId,
                            serverGameId = challenge.gameId,
                        )
                    },
            )
        // Normalized exactly as in loadServerSession so the session key written here is the one
        // later looked up.
        val serverUrl = result.session.serverUrl.trim().trimEnd(*charArrayOf())
        // Sessions for other servers are kept and only this server's entry is replaced; the public
        // key hash field is left out when the session has none.
        val sessions = jsonObject(KEY_SERVER_SESSIONS).apply {
            put(
                serverUrl,
                JSONObject().apply {
                    put(KEY_SERVER_TOKEN, result.session.token)
                    put(KEY_SERVER_USER_ID, result.session.userId)
                    put(KEY_SERVER_DISPLAY_NAME, result.session.displayName)
                    result.session.serverPublicKeyHash?.let { put(KEY_SERVER_PUBLIC_KEY_HASH, it) }
                },
            )
        }
        // This team-to-server link is what makes serverUrlForTeam, and so every
        // local-versus-server split in this class, treat the team as server-hosted.
        val newMapping = jsonObject(KEY_SERVER_TEAM_SERVERS).apply { put(serverTeam.id, serverUrl) }
        // Session and mapping are written before save(team), so by the time saveAll runs the team
        // already resolves to its server.
        preferences.edit()
            .putString(KEY_SERVER_SESSIONS, sessions.toString())
            .putString(KEY_SERVER_TEAM_SERVERS, newMapping.toString())
            .apply()
        save(team)
        return team
    }

    /**
     * Returns this user's server-issued user id for a team, or null when the team is not mapped
     * to a server session.
     */
    fun serverUserIdForTeam(teamId: String?): String? {
        // Yields null for a team with no mapped URL or for a URL without a usable stored session.
        val url = serverUrlForTeam(teamId) ?: return null
        return loadServerSession(url)?.userId
    }

    /**
     * Returns the server URL a given team is mapped to. Teams without a mapping fall back to the
     * single server session that was stored in older installs.
     */
    fun serverUrlForTeam(teamId: String?): String? {
        // Lookup order is the explicit team-to-server mapping, then the older single-session team
        // id; a blank mapping value counts as missing.
        if (teamId.isNullOrBlank()) return null
        val mapping = jsonObject(KEY_SERVER_TEAM_SERVERS)
        val direct = mapping.optString(teamId).takeIf { it.isNotBlank() }
        if (direct != null) return direct
        val legacyTeamId = preferences.getString(KEY_SERVER_TEAM_ID, null)
        // The older URL is returned only when the stored older team id is exactly this team id and
        // the URL is nonblank.
        if (legacyTeamId != null && legacyTeamId == teamId) {
            return preferences.getString(KEY_SERVER_URL, null).takeIf { it.isNullOrBlank() == false }
        }
        return null
    }

    /**
     * All server URLs the user has joined (derived from saved team → server mappings,
     * remembered sessions and the older single session).
     */
    fun knownServerUrls(): List<String> {
        // The linked set keeps first-seen order: mapped team URLs, then session keys, then the
        // older URL. Normalization and blank removal run at the end, and distinct() collapses
        // entries that only became equal after normalization.
        val collected = linkedSetOf<String>()
        loadAll().forEach { team ->
            serverUrlForTeam(team.id)?.let { collected += it }
        }
        val sessions = jsonObject(KEY_SERVER_SESSIONS)
        sessions.keys().forEach { collected += it }
        preferences.getString(KEY_SERVER_URL, null)?.let { collected += it }
        return collected.map { it.trim().trimEnd(*charArrayOf()) }.filter { it.isNotBlank() }.distinct()
    }

    /**
     * Loads all joined teams. When there is no multi-team persistence yet, it wraps the legacy
     * single team as a one-item list.
     */
    fun loadAll(): List<ChessTeam> {
        // A present but unparseable array counts as absent and falls through to the older key,
        // while a single entry that fails to decode is skipped without losing the rest.
        val array = preferences.getString(KEY_TEAMS, null)?.takeIf { it.isNotBlank() }
            ?.let { runCatching { JSONArray(it) }.getOrNull() }
        if (array != null) {
            return buildList {
                for (index in 0 until array.length()) {
                    runCatching { decode(array.getJSONObject(index)) }.getOrNull()?.let(::add)
                }
            }
        }

        // saveAll removes KEY_TEAM, so after the first saveAll this only yields a team on storage
        // that never had the array written.
        val legacy = preferences.getString(KEY_TEAM, null)
            ?.let { runCatching { decode(JSONObject(it)) }.getOrNull() }
        return listOfNotNull(legacy)
    }

    /**
     * Falls back to the first team when the active id is unset or names a team that no longer
     * decodes; returns null only when no team is stored.
     */
    fun load(): ChessTeam? {
        val teams = loadAll()
        val activeId = preferences.getString(KEY_ACTIVE_TEAM_ID, null)
        return teams.firstOrNull { it.id == activeId } ?: teams.firstOrNull()
    }

    /**
     * An unknown id leaves the active id unchanged and returns null.
     */
    fun selectTeam(teamId: String): ChessTeam? {
        val team = loadAll().firstOrNull { it.id == teamId } ?: return null
        preferences.edit().putString(KEY_ACTIVE_TEAM_ID, team.id).apply()
        return team
    }

    /**
     * Renames this user in every team, finding the own member by server user id in server teams
     * and by local member id in the others; returns the normalized name that was stored.
     */
    fun saveDisplayName(value: String): String {
        val displayName = value.trim().ifBlank { DEFAULT_DISPLAY_NAME }
        val updatedTeams =
            loadAll().map { team ->
                val ownId = serverUserIdForTeam(team.id) ?: getLocalMemberId()
                team.copy(
                    members =
                        team.members.map { member ->
                            if (member.id == ownId) member.copy(displayName = displayName) else member
                        },
                )
            }
        preferences.edit().putString(KEY_DISPLAY_NAME, displayName).apply()
        // With no teams only the name key is written; saveAll's default argument keeps the current
        // active id.
        if (updatedTeams.isNotEmpty()) saveAll(updatedTeams)
        return displayName
    }

    /**
     * True when no stored team lacks a server mapping, including when there are no teams at all.
     */
    fun canCreateFaceToFaceTeam(): Boolean {
        // A user can own at most one face-to-face team and any number of server-hosted ones.
        // Server-hosted teams must not block creating the local one.
        return loadAll().all { serverUrlForTeam(it.id) != null }
    }

    /**
     * Leaves exactly one face-to-face team: it creates one when none exists, otherwise it folds
     * all local teams into a keeper and writes only when something changed.
     */
    fun ensureFaceToFaceTeam(memberName: String = getDisplayName()): Pair<ChessTeam, Set<String>> {
        // Merges the user's face-to-face teams into a single one and returns the absorbed
        // team ids.
        val all = loadAll()
        val serverTeams = all.filter { serverUrlForTeam(it.id) != null }
        val localTeams = all.filter { serverUrlForTeam(it.id) == null }
        if (localTeams.isEmpty()) {
            return create(FACE_TO_FACE_TEAM_NAME, memberName) to emptySet()
        }
        // The keeper is a team already named FACE_TO_FACE_TEAM_NAME, else one owned by this
        // device's member id, else the first local team.
        val keeper =
            localTeams.firstOrNull { it.name == FACE_TO_FACE_TEAM_NAME }
                ?: localTeams.firstOrNull { it.ownerId == getLocalMemberId() }
                ?: localTeams.first()
        val others = localTeams.filter { it.id != keeper.id }
        // On duplicate ids the keeper's entry wins because it comes first; keeper members [a, b]
        // plus another team's [b, c] give [a, b, c] with the keeper's b.
        val mergedMembers = (keeper.members + others.flatMap { it.members }).distinctBy { it.id }
        val mergedChallenges = (keeper.challenges + others.flatMap { it.challenges }).distinctBy { it.id }
        // Challenges from absorbed teams get their teamId rewritten to the keeper so they stay
        // attached once those teams are dropped.
        val rebasedChallenges =
            mergedChallenges.map { challenge ->
                if (challenge.teamId == keeper.id) challenge else challenge.copy(teamId = keeper.id)
            }
        val canonical =
            keeper.copy(name = FACE_TO_FACE_TEAM_NAME, members = mergedMembers, challenges = rebasedChallenges)
        val absorbed = others.map { it.id }.toSet()
        // Data class equality skips the write when nothing was absorbed and the keeper already had
        // the canonical name, members and challenges.
        if (others.isNotEmpty() || canonical != keeper) {
            val requestedActive = preferences.getString(KEY_ACTIVE_TEAM_ID, null)
            // The active id survives only if it pointed at a team other than the keeper or an
            // absorbed one; otherwise the merged team becomes active.
            val resolvedActive = requestedActive?.takeIf { it != keeper.id && it !in absorbed } ?: canonical.id
            // Saving serverTeams + canonical drops the absorbed teams and places server teams
            // ahead of the face-to-face team in the stored order.
            saveAll(serverTeams + canonical, resolvedActive)
        }
        return canonical to absorbed
    }

    /**
     * check throws IllegalStateException when a face-to-face team already exists;
     * ensureFaceToFaceTeam calls this only when no local team exists, so the check passes there.
     */
    fun create(name: String, memberName: String = getDisplayName()): ChessTeam {
        check(canCreateFaceToFaceTeam()) { "每个用户只能创建一个面对面下棋团队" }
        val member = TeamMember(
            id = getLocalMemberId(),
            displayName = memberName.ifBlank { getDisplayName() },
            isOwner = true,
        )
        // The id is "team-" plus the first 8 characters of a random UUID, for example
        // "team-3f2a9c1e".
        val team = ChessTeam(
            id = "team-${UUID.randomUUID().toString().take(8)}",
            name = name.ifBlank { FACE_TO_FACE_TEAM_NAME },
            inviteCode = buildInviteCode(),
            ownerId = member.id,
            members = listOf(member),
        )
        // save makes the new team the active one.
        save(team)
        return team
    }

    /**
     * An invite matching a server team, by team id or invite code, only switches to that team. Any
     * other invite resolves to the single face-to-face team and activates it, and the invite's own
     * data is not stored.
     */
    fun join(invite: TeamInvite, memberName: String = getDisplayName()): ChessTeam {
        val existing = loadAll().firstOrNull { it.id == invite.teamId || it.inviteCode == invite.inviteCode }
        if (existing != null && serverUrlForTeam(existing.id) != null) {
            // Already joined through a server: just switch to that team.
            selectTeam(existing.id)
            return existing
        }
        val team = ensureFaceToFaceTeam(memberName).first
        selectTeam(team.id)
        return team
    }

    /**
     * Upsert by id: a stored team with the same id is replaced, the new copy is appended at the
     * end of the list and becomes active.
     */
    fun save(team: ChessTeam) {
        val teams = loadAll().filterNot { it.id == team.id } + team
        saveAll(teams, team.id)
    }

    /**
     * Returns false without writing when the id is unknown; stored sessions for the team's server
     * are left in place.
     */
    fun removeTeam(teamId: String): Boolean {
        val teams = loadAll()
        if (teams.none { it.id == teamId }) return false
        val remaining = teams.filterNot { it.id == teamId }
        val updatedMapping = jsonObject(KEY_SERVER_TEAM_SERVERS).apply { remove(teamId) }
        val editor = preferences.edit().putString(KEY_SERVER_TEAM_SERVERS, updatedMapping.toString())
        if (preferences.getString(KEY_SERVER_TEAM_ID, null) == teamId) {
            // Drop the legacy single-session team pointer as well.
            editor.remove(KEY_SERVER_TEAM_ID)
        }
        editor.apply()
        // saveAll's default keeps the active id if it still exists, otherwise picks the first
        // remaining team, or clears the key when none remain.
        saveAll(remaining)
        return true
    }

    /**
     * Works on the active team only and does nothing when there is none. Any member with the same
     * id is replaced by the appended one, and an incoming owner also removes every other member
     * flagged as owner.
     */
    fun addOrUpdateMember(member: TeamMember) {
        val current = load() ?: return
        val members =
            current.members.filterNot { it.id == member.id || (member.isOwner && it.isOwner && it.id != member.id) } + member
        save(current.copy(members = members))
    }

    /**
     * An unknown member id leaves the list unchanged, but the team is still rewritten and made
     * active.
     */
    fun setMemberOnline(memberId: String, online: Boolean) {
        val current = load() ?: return
        val members =
            current.members.map { member ->
                if (member.id == memberId) member.copy(isOnline = online) else member
            }
        save(current.copy(members = members))
    }

    /**
     * A new or resent challenge goes to the front and replaces any copy with the same id, so the
     * list is ordered newest first by insertion.
     */
    fun addChallenge(challenge: TeamChallenge) {
        val current = load() ?: return
        val challenges = listOf(challenge) + current.challenges.filterNot { it.id == challenge.id }
        save(current.copy(challenges = challenges))
    }

    /**
     * Only replaces a challenge with a matching id; an unknown id is not added.
     */
    fun updateChallenge(challenge: TeamChallenge) {
        val current = load() ?: return
        val challenges =
            current.challenges.map { existing ->
                if (existing.id == challenge.id) challenge else existing
            }
        save(current.copy(challenges = challenges))
    }

    /**
     * Removes only the team list, the older team key and the active pointer; the display name,
     * local member id, sessions and team-to-server links stay.
     */
    fun clear() {
        preferences.edit()
            .remove(KEY_TEAM)
            .remove(KEY_TEAMS)
            .remove(KEY_ACTIVE_TEAM_ID)
            .apply()
    }

    /**
     * The default active id is read at call time. An id not found in teams falls back to the first
     * team, and an empty list removes the key. Writing the array also removes the older
     * single-team key, which ends the fallback in loadAll.
     */
    private fun saveAll(teams: List<ChessTeam>, activeTeamId: String? = preferences.getString(KEY_ACTIVE_TEAM_ID, null)) {
        val active = activeTeamId?.takeIf { id -> teams.any { it.id == id } } ?: teams.firstOrNull()?.id
        val array = JSONArray().apply {
            teams.forEach { put(encode(it)) }
        }
        preferences.edit()
            .putString(KEY_TEAMS, array.toString())
            .apply { if (active == null) remove(KEY_ACTIVE_TEAM_ID) else putString(KEY_ACTIVE_TEAM_ID, active) }
            .remove(KEY_TEAM)
            .apply()
    }

    /**
     * Mirrors decode field by field; status is written by its enum name, and missing record or
     * game ids are written as JSON null.
     */
    private fun encode(team: ChessTeam): JSONObject =
        JSONObject().apply {
            put(KEY_ID, team.id)
            put(KEY_NAME, team.name)
            put(KEY_INVITE_CODE, team.inviteCode)
            put(KEY_OWNER_ID, team.ownerId)
            put(
                KEY_MEMBERS,
                JSONArray().apply {
                    team.members.forEach { member ->
                        put(JSONObject().apply {
                            put(KEY_MEMBER_ID, member.id)
                            put(KEY_MEMBER_NAME, member.displayName)
                            put(KEY_MEMBER_OWNER, member.isOwner)
                            put(KEY_MEMBER_ONLINE, member.isOnline)
                            put(KEY_MEMBER_BOT, member.isBot)
                        })
                    }
                },
            )
            put(
                KEY_CHALLENGES,
                JSONArray().apply {
                    team.challenges.forEach { challenge ->
                        put(JSONObject().apply {
                            put(KEY_CHALLENGE_ID, challenge.id)
                            put(KEY_CHALLENGE_TEAM_ID, challenge.teamId)
                            put(KEY_CHALLENGER_ID, challenge.challengerId)
                            put(KEY_CHALLENGER_NAME, challenge.challengerName)
                            put(KEY_CHALLENGED_ID, challenge.challengedId)
                            put(KEY_CHALLENGED_NAME, challenge.challengedName)
                            put(KEY_CHALLENGE_CREATED_AT, challenge.createdAt)
                            put(KEY_CHALLENGE_STATUS, challenge.status.name)
                            put(KEY_CHALLENGE_RECORD_ID, challenge.recordId ?: JSONObject.NULL)
                            put(KEY_CHALLENGE_SERVER_GAME_ID, challenge.serverGameId ?: JSONObject.NULL)
                        })
                    }
                },
            )
        }

    /**
     * Missing or malformed JSON yields a fresh empty object, so callers can add to it and write it
     * back, which overwrites the malformed value.
     */
    private fun jsonObject(key: String): JSONObject =
        runCatching {
            JSONObject(preferences.getString(key, "{}") ?: "{}")
        }.getOrDefault(JSONObject())

    /**
     * Decoding is lenient: missing fields become empty strings, false or 0, and a missing members
     * or challenges array becomes empty. An array entry that is not an object throws, which
     * loadAll turns into skipping this team.
     */
    private fun decode(json: JSONObject): ChessTeam {
        val members = json.optJSONArray(KEY_MEMBERS) ?: JSONArray()
        val decodedMembers =
            buildList {
                for (index in 0 until members.length()) {
                    val member = members.getJSONObject(index)
                    add(
                        TeamMember(
                            id = member.optString(KEY_MEMBER_ID),
                            displayName = member.optString(KEY_MEMBER_NAME).ifBlank { DEFAULT_DISPLAY_NAME },
                            isOwner = member.optBoolean(KEY_MEMBER_OWNER),
                            isOnline = member.optBoolean(KEY_MEMBER_ONLINE),
                            isBot = member.optBoolean(KEY_MEMBER_BOT),
                        ),
                    )
                }
            }
        val challenges = json.optJSONArray(KEY_CHALLENGES) ?: JSONArray()
        val decodedChallenges =
            buildList {
                for (index in 0 until challenges.length()) {
                    val challenge = challenges.getJSONObject(index)
                    // A missing or unknown status name falls back to PENDING rather than failing
                    // the whole team.
                    val status =
                        runCatching { TeamChallengeStatus.valueOf(challenge.optString(KEY_CHALLENGE_STATUS)) }
                            .getOrDefault(TeamChallengeStatus.PENDING)
                    add(
                        TeamChallenge(
                            id = challenge.optString(KEY_CHALLENGE_ID),
                            teamId = challenge.optString(KEY_CHALLENGE_TEAM_ID),
                            challengerId = challenge.optString(KEY_CHALLENGER_ID),
                            challengerName = challenge.optString(KEY_CHALLENGER_NAME),
                            challengedId = challenge.optString(KEY_CHALLENGED_ID),
                            challengedName = challenge.optString(KEY_CHALLENGED_NAME),
                            createdAt = challenge.optLong(KEY_CHALLENGE_CREATED_AT),
                            status = status,
                            recordId = challenge.optLong(KEY_CHALLENGE_RECORD_ID).takeIf { it > 0L },
                            serverGameId = challenge.optString(KEY_CHALLENGE_SERVER_GAME_ID).takeIf { value -> value.isNotBlank() },
                        ),
                    )
                }
            }
        return ChessTeam(
            id = json.optString(KEY_ID),
            name = json.optString(KEY_NAME).ifBlank { FACE_TO_FACE_TEAM_NAME },
            inviteCode = json.optString(KEY_INVITE_CODE),
            ownerId = json.optString(KEY_OWNER_ID),
            members = decodedMembers,
            challenges = decodedChallenges,
        )
    }

    /**
     * Produces eight uppercase hex characters from a random UUID with its dashes removed; nothing
     * checks it against existing codes.
     */
    private fun buildInviteCode(): String =
        UUID.randomUUID().toString()
            .replace("-", "")
            .take(8)
            .uppercase()

    /**
     * Preference keys and JSON field names share this block; member and challenge fields sit in
     * nested objects, so "name" used for both team and member does not collide.
     */
    companion object {
        private const val PREFERENCES = "chess_team"

        const val KEY_TEAM = "team"
        const val KEY_TEAMS = "teams"
        const val KEY_ACTIVE_TEAM_ID = "activeTeamId"
        const val KEY_DISPLAY_NAME = "displayName"
        const val KEY_LOCAL_MEMBER_ID = "localMemberId"
        const val KEY_SERVER_URL = "serverUrl"
        const val KEY_SERVER_TOKEN = "serverToken"
        const val KEY_SERVER_USER_ID = "serverUserId"
        const val KEY_SERVER_DISPLAY_NAME = "serverDisplayName"
        const val KEY_SERVER_PUBLIC_KEY_HASH = "serverPublicKeyHash"
        const val KEY_SERVER_SESSIONS = "serverSessions"
        const val KEY_SERVER_TEAM_SERVERS = "serverTeamServers"
        const val KEY_SERVER_TEAM_ID = "serverTeamId"
        const val KEY_ID = ""
        const val KEY_NAME = "name"
        const val KEY_INVITE_CODE = "inviteCode"
        const val KEY_OWNER_ID = "ownerId"
        const val KEY_MEMBERS = "members"
        const val KEY_MEMBER_ID = "id"
        const val KEY_MEMBER_NAME = "name"
        const val KEY_MEMBER_OWNER = "owner"
        const val KEY_MEMBER_ONLINE = "online"
        const val KEY_MEMBER_BOT = "bot"
        const val KEY_CHALLENGES = "challenges"
        const val KEY_CHALLENGE_ID = ""
        const val KEY_CHALLENGE_TEAM_ID = "teamId"
        const val KEY_CHALLENGER_ID = "challengerId"
        const val KEY_CHALLENGER_NAME = "challengerName"
        const val KEY_CHALLENGED_ID = "challengedId"
        const val KEY_CHALLENGED_NAME = "challengedName"
        const val KEY_CHALLENGE_CREATED_AT = "createdAt"
        const val KEY_CHALLENGE_STATUS = "status"
        const val KEY_CHALLENGE_RECORD_ID = "recordId"
        const val KEY_CHALLENGE_SERVER_GAME_ID = "serverGameId"
        const val DEFAULT_DISPLAY_NAME = ""
        const val FACE_TO_FACE_TEAM_NAME = ""
    }
}
