/*
 * Lists the built-in lessons from ChessLessons as tappable cards under a heading and tip card, all
 * inside the shared ScreenColumn. A tap hands the lesson, turned into a record with asRecord, to
 * the view model's startReplay and then calls onOpenLesson, so moving to the next screen is left
 * to the caller.
 */
package com.pellavel.chess.ui.games

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pellavel.chess.domain.ChessLessons
import com.pellavel.chess.ui.ChessViewModel
import com.pellavel.chess.ui.i18n.LocalStrings
import com.pellavel.chess.ui.theme.ChessMutedInk

/**
 * ChessLessons.all; choosing one replays its record on the replay screen.
 */
@Composable
internal fun LearningScreen(viewModel: ChessViewModel, onBack: () -> Unit, onOpenLesson: () -> Unit) {
    val strings = LocalStrings.current
    ScreenColumn {
        ChessTopBar(title = strings.learningTitle, subtitle = strings.learningSubtitle, onBack = onBack)
        ChessTipCard(title = strings.howToLearn, body = strings.howToLearnHint)
        Text(text = strings.chooseLesson, style = MaterialTheme.typography.titleMedium)
        // One card per lesson, in the order ChessLessons.all gives them; an empty list leaves only
        // the top bar, tip card and heading.
        ChessLessons.all.forEach { lesson ->
            Card(
                onClick = {
                    viewModel.startReplay(record = lesson.asRecord())
                    onOpenLesson()
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("lesson_${lesson.id}"),
            ) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(text = lesson.title, fontWeight = FontWeight.Bold)
                    Text(text = lesson.subtitle, color = ChessMutedInk, fontSize = 13.sp)
                    // The step count is the number of moves in the lesson, e.g. steps(8) for an
                    // eight-move lesson.
                    Text(text = strings.steps(lesson.moves.size), fontSize = 13.sp)
                }
            }
        }
    }
}
