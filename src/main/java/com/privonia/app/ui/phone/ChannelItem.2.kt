/*
 * Adapts a channel list to per-index row rendering. invoke reads the channel at i, looks up its
 * group by id, and marks the row current when its id equals the observed playing channel's id.
 */
package com.privonia.app.ui.phone

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.privonia.app.ui.home.HomeViewModel
import com.privonia.domain.model.Channel

/** Renders one channel row given its id-to-group lookup; tap plays the channel. */
class ChannelItem(
    private val items: List<Channel>,
    private val groupOf: Map<String, String>,
    private val viewModel: HomeViewModel,
    private val currentState: State<Channel?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val channel = items[i]
        // Reading currentState.value here recomposes the row when playback changes. A missing
        // group gives null, and a null current channel leaves the row unmarked.
        PhoneChannelRow(
            channel,
            groupOf[channel.id],
            channel.id == currentState.value?.id,
            { viewModel.play(channel) }
        )
    }
}
