/*
 * Shows the favorites part of the phone profile tab: a header, an empty message, live channel
 * chips in a horizontal lazy row and movie or series posters in rows of three. The screen holds no
 * state of its own; the caller supplies both lists, and taps report an id through the matching
 * callback.
 */
package com.privonia.app.ui.phone

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.privonia.app.R
import com.privonia.app.ui.theme.XtText
import com.privonia.app.ui.theme.XtTextSecondary
import com.privonia.data.seed.VodItem
import com.privonia.domain.model.Channel

/**
 * Live favorites report Channel.id to onPlayChannel and VOD favorites report VodItem.contentId to
 * onVodDetail, so callers resolve items by id rather than by object.
 */
@Composable
internal fun PhoneProfileTabContent(
    liveFavorites: List<Channel>,
    vodFavorites: List<VodItem>,
    onPlayChannel: (String) -> Unit,
    onVodDetail: (String) -> Unit,
) {
    Column(
        modifier = Modifier.padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        PhoneSectionHeader(stringResource(R.string.phone_section_favorites))
        // The empty text appears only when both lists are empty; if either list has items, only
        // that list's subsection is shown.
        if (liveFavorites.isEmpty() && vodFavorites.isEmpty()) {
            Text(
                text = stringResource(R.string.phone_favorites_empty),
                color = XtTextSecondary,
                fontSize = 13.sp,
            )
        }
        if (liveFavorites.isNotEmpty()) {
            Text(
                text = stringResource(R.string.phone_channels),
                color = XtText,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
            LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The "live-" prefix keeps keys apart from other keyed items. Channel ids must be
                // distinct, because LazyRow rejects duplicate keys.
                items(liveFavorites, key = { "live-${it.id}" }) { channel ->
                    androidx.compose.foundation.layout.Column {
                        // Each chip row holds a single item that is also the selection, so every
                        // favorite chip is drawn selected. The tap passes the channel id.
                        PhoneChipRow(
                            items = listOf(channel.name),
                            selected = channel.name,
                            onSelect = { onPlayChannel(channel.id) },
                        )
                    }
                }
            }
        }
        if (vodFavorites.isNotEmpty()) {
            Text(
                text = stringResource(R.string.phone_movies_and_series),
                color = XtText,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // Favorite posters are laid out three per row
            vodFavorites.chunked(3).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // The last row may be short: seven posters give rows of 3, 3 and 1, and the
                    // short row stays at the start.
                    row.forEach { item ->
                        Box(modifier = Modifier.width(108.dp)) {
                            // Each card has a fixed width of 108dp, so a full row is 3 × 108 + 2 ×
                            // 10 = 344dp wide before the 16dp side padding.
                            PhoneFavoriteCard(poster = item, onClick = { onVodDetail(item.contentId) })
                        }
                    }
                }
            }
        }
    }
}
