/*
 * Draws one favorite channel tile in a lazy list for TV. It looks up the channel by index and
 * builds a 160dp tile at a 16:9 ratio. Only the first tile gets the shared focus requester.
 * Choosing the tile opens the channel by its id, and the logo loads asynchronously inside a dark
 * rounded surface.
 */
package com.privonia.app.ui.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import com.privonia.app.ui.theme.XtSurface2

// Arity counts the Composer and changed parameters added by the Compose compiler.
internal class TvFavoritesItemContent(
        private val items: List<com.privonia.domain.model.Channel>,
        private val firstFocus: androidx.compose.ui.focus.FocusRequester,
        private val onOpenChannel: (String) -> kotlin.Unit
) : kotlin.jvm.internal.Lambda<kotlin.Unit>(4),
        @androidx.compose.runtime.Composable
        (androidx.compose.foundation.lazy.LazyItemScope, kotlin.Int) -> kotlin.Unit {
    /**
     * Called once per visible index with the item scope and index; the scope is not used here.
     */
    @androidx.compose.runtime.Composable
    override fun invoke(
            scope: androidx.compose.foundation.lazy.LazyItemScope,
            i: kotlin.Int
    ) {
        // The index is used unchecked, so this list must be the same one whose size was given to
        // the lazy list, or an IndexOutOfBoundsException follows.
        val channel = items[i]
        // A width of 160dp with aspectRatio(16 / 9f) gives a height of 160 / 1.777… = 90dp.
        Box(
                modifier =
                        Modifier.width(160.dp)
                                .aspectRatio(16 / 9f)
                                .then(
                                        if (i == 0) Modifier.focusRequester(firstFocus)
                                        else Modifier
                                )
                                .tvFocusable {
                                    // Passes only the channel's String id; the channel is the one
                                    // read for this index during this composition.
                                    onOpenChannel(channel.id)
                                }
                                .clip(RoundedCornerShape(12.dp))
                                .background(XtSurface2),
                contentAlignment = Alignment.Center
        ) {
            // The name doubles as the accessibility label. The 18dp padding on the 160x90dp tile
            // leaves a 124x54dp area, and Fit keeps the whole logo visible inside it.
            AsyncImage(
                    model = channel.logoUrl,
                    contentDescription = channel.name,
                    modifier = Modifier.fillMaxSize().padding(18.dp),
                    contentScale = ContentScale.Fit
            )
        }
    }

}
