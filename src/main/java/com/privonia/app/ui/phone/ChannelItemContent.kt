/*
 * Renders one phone channel row for a lazy list index, taking the subtitle from the group map by
 * channel id and a play click from the view model.
 */
package com.privonia.app.ui.phone

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.privonia.app.ui.home.HomeViewModel
import com.privonia.domain.model.Channel

public class ChannelItemContent(
    private val items: List<*>,
    private val groupOf: Map<String, String>,
    private val viewModel: HomeViewModel,
    private val currentDelegate: State<Channel?>,
) {
    @Composable
    public operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Every item reached through an index here must be a Channel, or this cast throws.
        val ch: Channel = items[index] as Channel;
        val group: String? = groupOf[ch.id];
        // The row is highlighted when it shows the channel that is currently playing.
        val selected: Boolean = ch.id == currentDelegate.value?.id;
        // Kept across recompositions until the view model or the channel changes.
        val onClick: () -> Unit = remember(viewModel, ch) { ChannelPlayAction(viewModel, ch) };
        PhoneChannelRow(
            channel = ch,
            subtitle = group,
            isCurrent = selected,
            onPlay = onClick,
        );
    }
}
