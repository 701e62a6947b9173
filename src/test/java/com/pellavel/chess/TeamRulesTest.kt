/*
 * Checks the rules behind face-to-face play without starting the activity: encoding and decoding
 * invite links, choosing a LAN IPv4 address for them, and how TeamRepository merges and persists
 * teams. Each test builds its inputs directly and compares whole values where it can, so a change
 * to any field of TeamInvite or ChessTeam shows up here.
 */
package com.pellavel.chess

import androidx.test.core.app.ApplicationProvider
import com.pellavel.chess.domain.ChessTeam
import com.pellavel.chess.domain.TeamChallenge
import com.pellavel.chess.domain.TeamInvite
import com.pellavel.chess.domain.TeamInviteCodec
import com.pellavel.chess.domain.TeamInviteTransport
import com.pellavel.chess.domain.TeamMember
import com.pellavel.chess.ui.LanIpv4Candidate
import com.pellavel.chess.ui.LanIpv4Picker
import com.pellavel.chess.ui.TeamRepository
import com.pellavel.chess.ui.TeamServerJoinResult
import com.pellavel.chess.ui.TeamServerMember
import com.pellavel.chess.ui.TeamServerSession
import com.pellavel.chess.ui.TeamServerSnapshot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules face-to-face play rests on: invites, the LAN address picked for them, and team storage. */
@RunWith(RobolectricTestRunner::class)
class TeamRulesTest {
    @Test
    fun inviteRoundTripsWithEscapedValues() {
        // Values with &, =, spaces, non-ASCII text and a full URL must survive escaping and come
        // back unchanged.
        val raw = TeamInviteCodec.encode(
            teamId = "team a&b=c", inviteCode = "ABCD1234", host = "127.0.0.1", port = 4242,
            bluetoothName = "我的 手机", server = "https://127.0.0.1:8443/x?y=1", serverPublicKeyHash = "k+/=",
        )
        // A host and port given with no transport decode as the LAN transport.
        assertEquals(
            TeamInvite(
                teamId = "team a&b=c", inviteCode = "ABCD1234", transport = TeamInviteTransport.LAN, host = "127.0.0.1",
                port = 4242, bluetoothName = "我的 手机", server = "https://127.0.0.1:8443/x?y=1", serverPublicKeyHash = "k+/=",
            ),
            TeamInviteCodec.decode(raw),
        )
        val bluetooth = TeamInviteCodec.encode("t1", "CODE99", bluetoothAddress = "AA:BB:CC:DD:EE:FF", transport = TeamInviteTransport.BLUETOOTH)
        assertEquals(
            TeamInvite("t1", "CODE99", TeamInviteTransport.BLUETOOTH, bluetoothAddress = "AA:BB:CC:DD:EE:FF"),
            TeamInviteCodec.decode(bluetooth),
        )
    }

    @Test
    fun bareCodesBadPortsAndBadEscapes() {
        // A bare code is trimmed, and its team id becomes team- followed by the code.
        assertEquals(TeamInvite("team-abc123", "abc123"), TeamInviteCodec.decode("  abc123 "))
        // Rejected here are five characters, a hyphen, seventeen characters and a link of another
        // form, while the six-character code above passes.
        listOf("abc12", "abc-1234", "A".repeat(17), "https://example.test/join?code=ABCDEF").forEach {
            // The input serves as the assertion message, so a failure names the string that
            // unexpectedly decoded.
            assertNull(it, TeamInviteCodec.decode(it))
        }
        // A port outside 1..65535 or not a number is dropped, and with it the LAN transport.
        listOf("0", "65536", "-1", "80a").forEach { port ->
            val invite = TeamInviteCodec.decode("chess-team://join?code=ABCDEF&host=h&port=$port")!!
            // With the port dropped, the invite keeps only the code, the default team id and the
            // host.
            assertEquals(port, TeamInvite("team-ABCDEF", "ABCDEF", host = "h"), invite)
        }
        // The scheme and path match regardless of case, and 65535 is still a valid port.
        assertEquals(65535, TeamInviteCodec.decode("CHESS-TEAM://JOIN?code=ABCDEF&host=h&port=65535")!!.port)
        // A bad escape drops only its own pair; the last of a repeated key wins.
        assertEquals(
            TeamInvite("team-ABCDEF", "ABCDEF", bluetoothName = "a b", serverPublicKeyHash = "old"),
            TeamInviteCodec.decode("chess-team://join?code=X&code=ABCDEF&team=%zz&bluetooth_name=a%20b&=v&noequals&server_key=old"),
        )
        // When the pair dropped for a bad escape is the code itself, no invite results, even
        // though a team is given.
        assertNull(TeamInviteCodec.decode("chess-team://join?code=%zz&team=t"))
    }

    @Test
    fun lanAddressRanking() {
        val candidates = listOf(
            LanIpv4Candidate("127.0.0.1", "lo"),
            LanIpv4Candidate("169.254.3.4", "wlan0"),
            LanIpv4Candidate("10.0.2.15", "wlan0"),
            LanIpv4Candidate("10.1.2.3", "rmnet0"),
            LanIpv4Candidate("192.168.1.7", "tun0"),
            LanIpv4Candidate("172.20.0.2", "eth0"),
        )
        // Of these, the eth0 address is chosen ahead of the 10.x and 192.168 ones.
        assertEquals("172.20.0.2", LanIpv4Picker.pick(candidates))
        // A 192.168 address on wlan1 outranks the eth0 one.
        assertEquals("192.168.0.9", LanIpv4Picker.pick(candidates + LanIpv4Candidate("192.168.0.9", "wlan1")))
        // The emulator's NAT address ranks below any other 10.x address; ties keep the first.
        assertEquals("10.9.0.1", LanIpv4Picker.pick(listOf(LanIpv4Candidate("10.0.2.15", "wlan0"), LanIpv4Candidate("10.9.0.1", "wlan0"))))
        assertEquals("192.168.0.1", LanIpv4Picker.pick(listOf(LanIpv4Candidate("192.168.0.1", "x"), LanIpv4Candidate("192.168.0.2", "y"))))
        // None of these pass: one starting with 0, one with three octets and one with an octet of
        // 300.
        assertNull(LanIpv4Picker.pick(listOf(LanIpv4Candidate("0.1.2.3"), LanIpv4Candidate("1.2.3"), LanIpv4Candidate("300.1.1.1"))))
    }

    @Test
    fun faceToFaceTeamsMergeAndMemberIdsAndBotFlagsSurviveAReload() {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        val repository = TeamRepository(context)
        val me = TeamMember(repository.getLocalMemberId(), "Me", isOwner = true)
        // The two server members differ only in their last flag, which matches the isBot values
        // read back below.
        val server = repository.saveServerTeam(
            TeamServerJoinResult(
                TeamServerSession("http://127.0.0.1:9", "token", "u1", "Me"),
                TeamServerSnapshot(
                    "srv", "Club", "CLUB1234", "u1",
                    listOf(TeamServerMember("u1", "Me", "owner", true, false), TeamServerMember("bot_stockfish", "Stockfish", "member", true, true)),
                    emptyList(), emptyList(),
                ),
            ),
        )
        fun challenge(id: String, teamId: String) = TeamChallenge(id, teamId, me.id, "Me", "p", "Pat", 1L)
        // Two local teams are saved: one under another name holding Pat and challenge c1, and one
        // already named FACE_TO_FACE_TEAM_NAME holding c2.
        repository.save(ChessTeam("old", "棋友团队", "OLD12345", me.id, listOf(me, TeamMember("p", "Pat")), listOf(challenge("c1", "old"))))
        repository.save(ChessTeam("f2f", TeamRepository.FACE_TO_FACE_TEAM_NAME, "F2F12345", me.id, listOf(me), listOf(challenge("c2", "f2f"))))

        // The existing face-to-face team keeps its id and absorbs the other local team: its
        // members are joined without duplicating me, and c1 moves over after c2 with its teamId
        // rewritten.
        val (merged, absorbed) = repository.ensureFaceToFaceTeam()
        assertEquals(setOf("old"), absorbed)
        assertEquals("f2f", merged.id)
        assertEquals(listOf(me.id, "p"), merged.members.map { it.id })
        assertEquals(listOf("c2" to "f2f", "c1" to "f2f"), merged.challenges.map { it.id to it.teamId })
        // Once a face-to-face team exists, another one cannot be created.
        assertFalse(repository.canCreateFaceToFaceTeam())

        val reloaded = TeamRepository(context).loadAll()
        // After a reload only the server team and the merged team remain; the absorbed team is
        // gone from storage.
        assertEquals(listOf(server, merged), reloaded)
        assertEquals(listOf("u1" to false, "bot_stockfish" to true), reloaded.first().members.map { it.id to it.isBot })
        // A second call on a fresh repository finds nothing left to absorb.
        assertEquals(setOf<String>(), TeamRepository(context).ensureFaceToFaceTeam().second)
    }
}
