/*
 * Renders the history screen's column body: a top bar with PGN import actions, an All/Favorites
 * filter chip row, and then either an empty-state tip or one page of game cards with paging
 * controls. The caller computes visibleHistory, pageCount, currentPage and pageRecords. This
 * composable only reads those values and writes user choices back into the shared MutableState
 * holders (favoritesOnly, historyPage, pendingDelete, and the import states handed to the top
 * bar). Tapping a card starts a replay through the view model. Delete only marks the record as
 * pending, so confirmation happens in a separate step.
 */
package com.pellavel.chess.ui.games

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pellavel.chess.domain.ChessGameRecord
import com.pellavel.chess.ui.ChessViewModel
import com.pellavel.chess.ui.i18n.Strings
import com.pellavel.chess.ui.theme.ChessMutedInk

@Composable
internal fun ChessHistoryColumnContent(
    strings: Strings,
    onBack: () -> Unit,
    visibleHistory: List<ChessGameRecord>,
    pageCount: Int,
    currentPage: Int,
    pageRecords: List<ChessGameRecord>,
    pgnText: MutableState<String>,
    importError: MutableState<String?>,
    importDialogOpen: MutableState<Boolean>,
    favoritesOnly: MutableState<Boolean>,
    viewModel: ChessViewModel,
    favoriteCount: Int,
    pendingDelete: MutableState<ChessGameRecord?>,
    historyPage: MutableState<Int>,
) {
    ChessTopBar(
        title = strings.historyTitle,
        subtitle = strings.learningSubtitle,
        onBack = onBack,
        topBarActions = {
            ChessTopBarActions(
                pgnText = pgnText,
                importError = importError,
                importDialogOpen = importDialogOpen,
                strings = strings,
            )
        },
    )
    // Horizontal scrolling keeps both chips on one line even when their labels are too wide for
    // the screen.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Both chips reflect the single favoritesOnly flag. Each click sets the flag to a fixed
        // value rather than toggling it, so clicking the chip that is already selected changes
        // nothing.
        FilterChip(
            selected = !favoritesOnly.value,
            onClick = { favoritesOnly.value = false },
            label = { FilterAllLabel(strings = strings, viewModel = viewModel) },
            modifier = Modifier.testTag("history_filter_all"),
        )
        FilterChip(
            selected = favoritesOnly.value,
            onClick = { favoritesOnly.value = true },
            label = { FilterFavoritesLabel(strings = strings, favoriteCount = favoriteCount) },
            modifier = Modifier.testTag("history_filter_favorites"),
        )
    }
    // This checks the filtered visibleHistory, so with favoritesOnly on and no favorites the
    // favorites-specific message appears even when other games exist.
    if (visibleHistory.isEmpty()) {
        ChessTipCard(
            title = if (favoritesOnly.value) "还没有收藏的棋谱" else "还没有棋谱",
            body = if (favoritesOnly.value) {
                "点击棋谱右侧的 ☆，就可以把重要的对局加入收藏。"
            } else {
                "完成第一步后，这盘棋就会自动保存到历史记录；也可以导入别人分享的 PGN。"
            },
        )
    } else {
        // currentPage is zero-based, so currentPage 0 with pageCount 3 reads as page 1 / 3. The
        // page suffix is dropped when everything fits on one page.
        Text(
            text = "共 ${visibleHistory.size} 盘" +
                if (pageCount > 1) " · 第 ${currentPage + 1} / $pageCount 页" else "",
            color = ChessMutedInk,
            fontSize = 13.sp,
        )
        // Only the current page's records are drawn. onDelete stores the record in pendingDelete
        // instead of deleting it, so removal waits for a confirmation step.
        pageRecords.forEach { record ->
            HistoryRecordCard(
                record = record,
                onClick = {
                    viewModel.startReplay(record = record)
                },
                onDelete = {
                    pendingDelete.value = record
                },
            )
        }
        if (pageCount > 1) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Disabling the buttons at either end keeps historyPage within 0 to pageCount - 1,
                // provided currentPage already is. For example, with pageCount 3 and currentPage
                // 2, Next is disabled.
                val hasPrevious = currentPage > 0
                TextButton(
                    onClick = {
                        historyPage.value = currentPage - 1
                    },
                    modifier = Modifier.testTag("history_previous_page"),
                    enabled = hasPrevious,
                ) {
                    PreviousPageLabel(strings = strings)
                }
                Text(
                    text = "${currentPage + 1} / $pageCount",
                    color = ChessMutedInk,
                    fontSize = 13.sp,
                )
                val hasNext = currentPage < pageCount - 1
                TextButton(
                    onClick = {
                        historyPage.value = currentPage + 1
                    },
                    modifier = Modifier.testTag("history_next_page"),
                    enabled = hasNext,
                ) {
                    NextPageLabel(strings = strings)
                }
            }
        }
    }
}
