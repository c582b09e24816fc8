/*
 * Renders the TV detail screen's episode section: a heading, then a horizontally scrolling list of
 * cards built from the episodes state. Each card asks DetailViewModel for its saved position, and
 * a click hands the item's title and the episode's playback URI to onPlay.
 */
package com.privonia.app.ui.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.privonia.app.R
import com.privonia.app.ui.detail.DetailViewModel
import com.privonia.app.ui.detail.VodEpisode
import com.privonia.app.ui.theme.xtAccent
import com.privonia.app.ui.theme.xtSurface2
import com.privonia.app.ui.theme.xtText
import com.privonia.app.ui.theme.xtTextSecondary
import com.privonia.data.seed.VodItem

// Episodes header plus a horizontal row of episode cards; a card shows the saved
// playback position once it is past five seconds.
@Composable
internal fun EpisodeRow(
    episodesState: State<List<VodEpisode>>,
    viewModel: DetailViewModel,
    itemState: State<VodItem?>,
    onPlay: (title: String, uri: String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(
            stringResource(R.string.tv_episodes),
            color = xtText,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(horizontal = TvSafe.horizontal),
        )
        // The item builder is remembered by the State objects rather than their values, so the
        // lambda keeps its identity across recompositions. It reads episodesState.value when the
        // lazy scope runs it.
        val listContent: LazyListScope.() -> Unit = remember(episodesState, viewModel, itemState, onPlay) { {
            val episodes = episodesState.value
            // contentId serves as the stable key, so it must be unique within the list, since
            // LazyRow rejects duplicate keys.
            items(episodes, key = { it.contentId }) { episode ->
                val position = viewModel.positionOf(episode.contentId)
                val onClick = remember(itemState, onPlay, episode) { {
                    // The title is read at click time, and an empty string is sent while the item
                    // has not loaded.
                    onPlay(itemState.value?.title ?: "", episode.playbackUri)
                } }
                // Clip comes before background so the fill gets rounded corners, and padding comes
                // last so it insets the text inside that fill.
                Column(
                    modifier = Modifier
                        .width(240.dp)
                        .tvFocusable(12.dp, onClick = onClick)
                        .clip(RoundedCornerShape(12.dp))
                        .background(xtSurface2)
                        .padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text(
                        stringResource(R.string.tv_episode_n, episode.number),
                        color = xtAccent, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        episode.name, color = xtText, fontSize = 16.sp,
                        maxLines = 2, overflow = TextOverflow.Ellipsis,
                    )
                    // Cards with a blank duration skip this line rather than showing an empty
                    // text.
                    if (episode.duration.isNotBlank()) {
                        Text(episode.duration, color = xtTextSecondary, fontSize = 13.sp)
                    }
                    if (position > 5_000L) {
                        // Position is in milliseconds, so 125_000 gives minutes 2 and seconds 125
                        // % 60 = 5, which shows as "2:05". Minutes do not wrap into hours, so
                        // 3_725_000 shows as "62:05".
                        val timecode = "%d:%02d".format(position / 60_000, (position / 1000) % 60)
                        Text(
                            stringResource(R.string.tv_you_left_at, timecode),
                            color = xtAccent, fontSize = 13.sp,
                        )
                    }
                }
            }
        } }
        // focusRestorer sends focus back to the last focused card when focus re-enters the row.
        LazyRow(
            modifier = Modifier.focusRestorer(),
            contentPadding = PaddingValues(horizontal = TvSafe.horizontal, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            content = listContent,
        )
    }
}
