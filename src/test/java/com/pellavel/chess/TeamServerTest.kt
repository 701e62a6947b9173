/*
 * Drives the app's view model and Compose UI against a TeamServerStub. A TeamServerClient on the
 * same URL acts for the other side: a second member, the owner, or the app's own account on
 * another device. The helpers build on one another. join() sends the stub's full invite and waits
 * for the joined text. rival() adds a member through the client and waits until the app's team
 * lists it. acceptedGame() then turns a challenge into a server game. Most tests begin with
 * join(), because the later steps read viewModel.team and localMemberId.
 */
package com.pellavel.chess

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performScrollTo
import com.pellavel.chess.domain.TeamChallengeStatus
import com.pellavel.chess.stub.TeamServerStub
import com.pellavel.chess.ui.TeamServerClient
import com.pellavel.chess.ui.TeamServerJoinResult
import com.pellavel.chess.ui.TeamServerSession
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Server teams: the app, as MainActivity runs it, against the team server stand-in; the second
 * player is the test's own TeamServerClient session.
 */
@RunWith(RobolectricTestRunner::class)
class TeamServerTest : MainActivityTest() {
    /**
     * The stub starts when the test instance is built. JUnit 4 builds a fresh instance for each
     * test method, so every test gets its own server, which stopStub shuts down afterwards.
     */
    private val stub = TeamServerStub().start()
    private val client = TeamServerClient(stub.url)
    /**
     * The 3 members here are the owner, the bot and the local member, as the first test asserts.
     * The owner test expects 2 instead, because the local member has already left by then.
     */
    private val joined get() = "已加入服务器团队：${stub.teamName}（3 位成员）"

    @After
    fun stopStub() = stub.stop()

    /**
     * Checks the view model's teamMessage first and then the rendered team_message node. The node
     * is scrolled into view because it may sit below the visible part of the screen.
     */
    private fun message(text: String) {
        waitFor { viewModel.teamMessage == text }
        rule.onNodeWithTag("team_message").performScrollTo().assertTextEquals(text)
    }

    /**
     * Squares are tagged square_ plus their algebraic name, for example square_e4. The glyph is
     * the Unicode chess symbol, such as ♙ for a white pawn.
     */
    private fun square(name: String, glyph: String) = rule.onNodeWithTag("square_$name").assert(hasText(glyph))

    private fun join() {
        // Uses the full invite rather than the bare code, so the server address comes with it and
        // no known server is needed.
        viewModel.joinTeam(stub.invite)
        message(joined)
    }

    /** The second player joins; the app sees it through the member_joined event. */
    private fun rival(): TeamServerSession = client.joinTeam(stub.inviteCode, "Rival", null).session.also { rival ->
        waitFor { viewModel.team!!.members.any { it.id == rival.userId } }
    }

    /** The app challenges the rival, who accepts: the app plays white; returns the game's id. */
    private fun acceptedGame(rival: TeamServerSession): String {
        viewModel.challengeMember(rival.userId)
        message("挑战已发送给 Rival，等待对方回应")
        // single() also asserts that the rival sees exactly one challenge, the one the app just
        // sent.
        val challenge = client.getTeam(rival, stub.teamId).challenges.single()
        // The id from the accept response is then awaited in ongoingServerGames. No refresh is
        // called, so the app has to learn of the game by itself.
        val gameId = client.respondToChallenge(rival, challenge.id, accept = true).game!!.id
        waitFor { viewModel.ongoingServerGames.any { it.id == gameId } }
        return gameId
    }

    @Test
    fun joinsAServerTeamFromAScannedInvite() {
        viewModel.joinTeam("chess-team://join?team=t1&code=ABC123&server=ftp%3A%2F%2F127.0.0.1")
        message("服务器地址无效，请使用 http:// 或 https:// 地址")
        join()
        val team = viewModel.team!!
        assertEquals(stub.teamId, team.id)
        // Members come in the order owner, bot, then the local member who joined last.
        assertEquals(listOf(stub.ownerId, TeamServerStub.BOT, viewModel.localMemberId), team.members.map { it.id })
        assertTrue(team.members.single { it.id == TeamServerStub.BOT }.isBot)
        assertEquals(stub.url, viewModel.teamServerUrl)
    }

    @Test
    fun anInviteCodeAloneIsLookedUpOnKnownServers() {
        // Before any join the app knows no server, so a bare code gets the no-server message.
        // After join() the stub's URL is known. An unknown code then gets the code-not-found
        // message, while the real code joins again.
        viewModel.joinTeam(stub.inviteCode)
        message("找不到团队服务器，请扫描二维码或输入完整邀请链接")
        join()
        viewModel.joinTeam("NOSUCH99")
        message("找不到邀请码对应的团队服务器，请扫描二维码或输入完整邀请链接")
        viewModel.joinTeam(stub.inviteCode)
        message(joined)
    }

    @Test
    fun refreshAndLiveEventsKeepTheTeamAndTheConnectionStateShows() {
        join()
        // teamServerConnected is nullable. Waiting for true makes sure the live connection is up
        // before the test relies on events arriving over it.
        waitFor { viewModel.teamServerConnected == true }
        val rival = rival()
        // The rival's challenge must show up in the app as PENDING without any refresh call.
        client.createChallenge(rival, stub.teamId, viewModel.localMemberId)
        waitFor { viewModel.team!!.challenges.any { it.challengerId == rival.userId && it.status == TeamChallengeStatus.PENDING } }
        // A new name reaches the app only with a refresh: the stand-in sends no event for it.
        client.joinTeam(stub.inviteCode, "Rival Two", rival)
        viewModel.refreshServerTeam()
        waitFor { viewModel.team!!.members.single { it.id == rival.userId }.displayName == "Rival Two" }

        // Stopping the server mid-test flips the state to false, and a refresh then fails with the
        // cannot-connect text. The team kept in the app still holds all 4 members: owner, bot,
        // local member and rival.
        stub.stop()
        waitFor { viewModel.teamServerConnected == false }
        viewModel.refreshServerTeam()
        message("无法连接团队服务器，请检查服务器地址和网络")
        assertEquals(4, viewModel.team!!.members.size)
    }

    @Test
    fun challengesAreSentAndAnsweredAndTheGameStarts() {
        join()
        val rival = rival()
        viewModel.challengeMember(rival.userId)
        message("挑战已发送给 Rival，等待对方回应")
        val sent = client.getTeam(rival, stub.teamId).challenges.single()
        // The rival declines the challenge the app sent, and the app must see DECLINED on that
        // same challenge id.
        client.respondToChallenge(rival, sent.id, accept = false)
        waitFor { viewModel.team!!.challenges.single { it.id == sent.id }.status == TeamChallengeStatus.DECLINED }

        // Two challenges from the rival give the app one to decline and one to accept. The
        // destructuring takes them in the order the team lists them.
        repeat(2) { client.createChallenge(rival, stub.teamId, viewModel.localMemberId) }
        waitFor { viewModel.team!!.challenges.count { it.challengerId == rival.userId } == 2 }
        val (first, second) = viewModel.team!!.challenges.filter { it.challengerId == rival.userId }
        viewModel.declineChallenge(first)
        message("已拒绝挑战")
        viewModel.acceptChallenge(second)
        message("已进入团队对局")
        assertTrue(viewModel.isTeamGameActive())
        val server = client.getTeam(rival, stub.teamId)
        // On the server, the app's first challenge and the one declined in the app both read
        // declined, and one reads accepted. Sorting removes any dependence on order.
        assertEquals(listOf("accepted", "declined", "declined"), server.challenges.map { it.status }.sorted())
        // The rival challenged and plays white, so the accepted challenge gives the pair (rival,
        // local member).
        assertEquals(listOf(rival.userId to viewModel.localMemberId), server.games.map { it.whiteId to it.blackId })
    }

    @Test
    fun serverGameMovesAreSentAndTheServersGameIsAdopted() {
        join()
        val rival = rival()
        client.createChallenge(rival, stub.teamId, viewModel.localMemberId)
        waitFor { viewModel.team!!.challenges.any { it.challengerId == rival.userId } }
        viewModel.acceptChallenge(viewModel.team!!.challenges.single { it.challengerId == rival.userId })
        message("已进入团队对局")
        val gameId = viewModel.ongoingServerGames.single().id

        // The number is the ply the move is played at, 0 for white's first. The last argument is a
        // distinct string tag for each submission.
        client.submitMove(rival, gameId, "e2e4", 0, "rival-1")
        waitFor { viewModel.chess.moveCount == 1 }
        square("e4", "♙")
        move("e7e5")
        // The app's reply makes the server's ply 2, and the server's FEN must then equal the local
        // board.
        waitFor { client.getGame(rival, gameId).ply == 2 }
        assertEquals(client.getGame(rival, gameId).fen, viewModel.chess.fen())
        square("e5", "♟")
    }

    @Test
    fun aMoveOutOfOrderIsRefusedAndTheGameResynced() {
        join()
        val rival = rival()
        val gameId = acceptedGame(rival)
        // Kept as the game was listed before the two moves below, so resuming it later starts from
        // an outdated position.
        val stale = viewModel.ongoingServerGames.single()
        // The app's own account moves on another device, and the rival answers.
        val self = viewModel.teamRepository.loadServerSession(stub.url)!!
        client.submitMove(self, gameId, "e2e4", 0, "other-device")
        client.submitMove(rival, gameId, "e7e5", 1, "rival-1")
        waitFor { viewModel.ongoingServerGames.single().ply == 2 }

        assertTrue(viewModel.resumeServerTeamGame(stale))
        // The server is at ply 2, so this move is refused with the ply message. The board is
        // resynced to the server: e4 and e5 stand, the d2 pawn has not moved, and the local move
        // count is 2.
        move("d2d4")
        message("The game is at ply 2; sync and try again")
        assertEquals(2, viewModel.chess.moveCount)
        square("e4", "♙")
        square("d2", "♙")
        square("e5", "♟")
    }

    @Test
    fun theBotGameIsPlayedAndRestarted() {
        join()
        // Challenging the bot starts a game at once, with no accept step.
        viewModel.challengeMember(TeamServerStub.BOT)
        message("已开始与 Stockfish 对战")
        assertTrue(viewModel.isServerStockfishGame)
        move("e2e4")
        // After the app's move the bot answers, so both the local board and the server's game
        // reach ply 2.
        waitFor { viewModel.chess.moveCount == 2 && viewModel.ongoingServerGames.single().ply == 2 }
        square("e4", "♙")
        val first = viewModel.ongoingServerGames.single()
        assertEquals(first.fen, viewModel.chess.fen())

        // Restart opens a second server game. The old one stays listed at ply 2 and the new one at
        // ply 0, and the rematch flag must have cleared.
        tap("restart")
        waitFor { viewModel.ongoingServerGames.size == 2 && viewModel.chess.moveCount == 0 && !viewModel.serverBotRematchInProgress }
        message("已开始与 Stockfish 对战")
        square("e2", "♙")
        assertEquals(listOf(2, 0), viewModel.ongoingServerGames.map { it.ply }.sortedDescending())
    }

    @Test
    fun anActiveServerGameIsResumed() {
        join()
        val rival = rival()
        val gameId = acceptedGame(rival)
        // The rival's acceptance lists the game but does not make it active in the app. Only
        // resumeServerTeamGame enters it.
        assertFalse(viewModel.isTeamGameActive())
        assertTrue(viewModel.resumeServerTeamGame(viewModel.ongoingServerGames.single()))
        message("已进入团队对局")
        move("e2e4")
        waitFor { client.getGame(rival, gameId).ply == 1 }
        square("e4", "♙")
    }

    @Test
    fun aMemberLeavesTheServerTeamButItsOwnerCannot() {
        join()
        val self = viewModel.localMemberId
        viewModel.leaveTeam()
        message("已离开团队：${stub.teamName}")
        // After leaving, the app's team is either a different one or null.
        assertTrue(viewModel.team?.id != stub.teamId)
        // The owner session is built from the stub's own credentials rather than from a join.
        val owner = TeamServerSession(stub.url, stub.ownerToken, stub.ownerId, "Owner")
        assertFalse(client.getTeam(owner, stub.teamId).members.any { it.id == self })

        // This phone made the team: the owner's session is the one stored for the server.
        viewModel.teamRepository.saveServerTeam(TeamServerJoinResult(owner, client.getTeam(owner, stub.teamId)))
        viewModel.joinTeam(stub.invite)
        // Only 2 members remain, the owner and the bot, since the local member left above.
        message("已加入服务器团队：${stub.teamName}（2 位成员）")
        viewModel.leaveTeam()
        message("团队创建者不能直接离开团队")
        assertEquals(stub.teamId, viewModel.team!!.id)
    }
}
