/*
 * Renders a match's channels as a vertical list of clickable rows, tinting the row whose stream id
 * equals playingStreamId. A click passes the match and channel to onPlayMatch when that callback
 * is present; otherwise it passes the channel's stream id, prefixed with "futbol~", to
 * onPlayChannel. The content is an extension invoke on AnimatedVisibilityScope, so it can only be
 * called from inside that scope.
 */
package com.privonia.app.ui.futbol

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.privonia.app.ui.common.navClick
import com.privonia.app.ui.theme.XtAccent
import com.privonia.data.futbol.MatchChannel
import com.privonia.data.futbol.MatchEvent

/** Lista de canales de un partido. */
private class ChannelList(
    private val match: MatchEvent,
    private val playingStreamId: String?,
    private val onPlayMatch: ((MatchEvent, MatchChannel) -> Unit)?,
    private val onPlayChannel: (streamId: String) -> Unit,
) {
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        Column(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Rows follow the order of match.channels, and an empty list leaves only the padded
            // column.
            match.channels.forEach { ch ->
                val isPlaying = ch.streamId == playingStreamId
                // The clip comes before the background so the highlight tint follows the rounded
                // corners.
                val rowMod = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(
                        if (isPlaying) XtAccent.copy(alpha = 0.18f) else Color.Transparent,
                    )

                // navClick comes before the inner padding, so the whole rounded row, padding
                // included, responds to clicks.
                Row(
                    modifier = rowMod
                        .navClick(
                            onClick = {
                                if (onPlayMatch != null) onPlayMatch(match, ch)
                                else onPlayChannel("futbol~${ch.streamId}")
                            },
                        )
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The icon has no content description and only marks the row as playable.
                    Icon(Icons.Filled.PlayArrow, null, tint = XtAccent)
                    Spacer(Modifier.width(10.dp))
                    // weight(1f) gives the name all the width left over, which pushes the quality
                    // badge to the row's end.
                    Text(
                        text = ch.name,
                        modifier = Modifier.weight(1f),
                        color = if (isPlaying) XtAccent else MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    // A blank quality such as "" or "  " shows no badge.
                    if (ch.quality.isNotBlank()) {
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(6.dp))
                                .background(XtAccent.copy(alpha = 0.18f))
                                .padding(horizontal = 8.dp, vertical = 3.dp),
                        ) {
                            // The badge uses the same accent tint and alpha as a playing row.
                            Text(ch.quality, color = XtAccent)
                        }
                    }
                }
            }
        }
    }
}
