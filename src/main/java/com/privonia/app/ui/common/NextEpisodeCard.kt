/*
 * Draws a card over the player, pinned to the bottom-end corner, with a countdown to the end and
 * the next episode's label, plus buttons to play it now or dismiss it. The caller passes the
 * playback position and duration. Once no more than NEXT_EPISODE_AUTOPLAY_MS remains, a launched
 * effect calls onPlay with no tap needed.
 */
package com.privonia.app.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.privonia.app.R
import com.privonia.domain.i18n.AppLanguage.str
import com.privonia.app.ui.theme.XtAccent

/**
 * Next-episode auto-play card, shown in the bottom-end corner of the player.
 */
@Composable
fun NextEpisodeCard(
    next: NextEpisode,
    positionMs: Long,
    durationMs: Long,
    onPlay: () -> Unit,
    onCancel: () -> Unit,
    bottomPadding: Dp = 110.dp,
) {
    // When the episode reaches its very end we go straight to the next one,
    // no confirmation.
    val atEnd = durationMs - positionMs <= NEXT_EPISODE_AUTOPLAY_MS
    // Keyed on contentId and atEnd, so onPlay runs when atEnd becomes true for this episode, or
    // when the next episode changes while already at the end. For example, 1,200 ms left makes
    // atEnd true, while 2,000 ms leaves it false.
    LaunchedEffect(next.contentId, atEnd) {
        if (atEnd) onPlay()
    }

    Box(Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 16.dp, bottom = bottomPadding)
                .widthIn(max = 360.dp)
                .background(Color(0xF21B1D22), RoundedCornerShape(16.dp))
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // remainingLabel rounds up to whole seconds, so 125,001 ms left reads "2:06".
            Text(
                stringResource(R.string.player_next_episode_in_fmt, remainingLabel(positionMs, durationMs)),
                color = XtAccent,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // The title goes on a second line only when it is not a bare echo of the episode
            // number. Longer labels are cut with an ellipsis after two lines.
            Text(
                next.label(),
                color = Color.White,
                fontSize = 16.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Tapping this calls the same onPlay that auto-advance uses.
                Button(
                    onClick = onPlay,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = XtAccent,
                    ),
                ) { Text("▶  " + str(R.string.player_next_episode)) }
                // The card keeps no visibility state of its own, so whether it goes away depends
                // on how the caller handles onCancel.
                OutlinedButton(onClick = onCancel) { Text(str(R.string.series_not_now)) }
            }
        }
    }
}
