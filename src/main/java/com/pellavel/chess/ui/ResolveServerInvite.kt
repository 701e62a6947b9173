/*
 * Asks the candidate servers about an invite code on the IO dispatcher, then either joins the team
 * on the server named in the reply or explains the failure through teamMessage.
 */
package com.pellavel.chess.ui

import com.pellavel.chess.domain.TeamInvite

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal suspend fun ChessViewModel.resolveServerInvite(
    serverUrls: List<String>,
    invite: TeamInvite,
) {
    val inviteResult = runCatching {
        withContext(Dispatchers.IO) {
            lookupServerInvite(serverUrls, invite)
        }
    }
    inviteResult.getOrNull()?.let { serverInvite ->
        val inviteServerUrl = serverInvite.server?.takeIf(String::isNotBlank)
        // A missing or blank server address counts as incomplete, so nothing is joined.
        if (inviteServerUrl == null) {
            teamMessage = "服务器返回的邀请信息不完整，请扫描二维码或输入完整邀请链接"
            return
        }
        joinServerTeam(serverInvite, inviteServerUrl)
        return
    }
    inviteResult.exceptionOrNull() ?: return
    // A cancelled caller leaves teamMessage untouched.
    if (!currentCoroutineContext().isActive) return
    teamMessage = "找不到邀请码对应的团队服务器，请扫描二维码或输入完整邀请链接"
}
