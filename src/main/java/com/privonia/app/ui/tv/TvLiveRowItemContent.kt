/*
 * Draws one live-channel tile: a focusable card that reports focus and clicks for its channel and
 * shows the channel logo. Which focus requester the card attaches depends on the focusKey passed
 * in and on whether the channel is first in channels. This lets a row both restore focus to the
 * last tile and offer an entry point on its first tile.
 */
package com.privonia.app.ui.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import com.privonia.app.ui.theme.xtSurface2
import com.privonia.domain.model.Channel

// One live channel tile: the channel logo on a rounded surface card.
@Composable
internal fun LazyItemScope.TvLiveRowItem(
    channel: Channel,
    focusKey: String?, restore: FocusRequester,
    channels: List<Channel>, firstFocus: FocusRequester?,
    onFocused: (Channel) -> Unit, onOpen: (Channel) -> Unit
) {
    // A width of 160dp with a 16:9 aspect ratio gives a 90dp-tall card. The clip and background
    // follow the focus modifiers in the chain.
    Box(
        modifier = Modifier.width(160.dp).aspectRatio(16f / 9f)
            // Restores focus to the last focused tile, else gives the first tile the row's entry focus.
            .then(
                when {
                    // The restore key has the form "live/<id>", so channel id 7 matches "live/7".
                    // This branch is checked first, so the restore requester wins even on the
                    // first tile.
                    focusKey == "live/${channel.id}" -> Modifier.focusRequester(restore)
                    // channels must be non-empty, since first() throws on an empty list. When
                    // firstFocus is null, the first tile gets no requester.
                    channel == channels.first() && firstFocus != null -> Modifier.focusRequester(firstFocus)
                    else -> Modifier
                }
            )
            .tvFocusable(onFocused = { onFocused(channel) }, onClick = { onOpen(channel) })
            .clip(RoundedCornerShape(12.dp))
            .background(xtSurface2),
        contentAlignment = Alignment.Center
    ) {
        // The 18dp padding insets the logo from the card edges. ContentScale.Fit scales the whole
        // logo to fit without cropping, and the channel name serves as its accessibility
        // description.
        AsyncImage(
            model = channel.logoUrl,
            contentDescription = channel.name,
            modifier = Modifier.fillMaxSize().padding(18.dp),
            contentScale = ContentScale.Fit
        )
    }
}
