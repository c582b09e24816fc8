package com.privonia.app.ui.phone

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.privonia.app.ui.home.HomeViewModel
import com.privonia.domain.model.Channel

class ChannelItemContent(
    private val items: List<Any?>,
    private val groupOf: Map<String, String?>,
    private val viewModel: HomeViewModel,
    private val current: State<Channel?>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Any non-Channel item throws ClassCastException.
        val ch = items[index] as Channel
        val onClick = remember(viewModel, ch) { ChannelPlayAction(viewModel, ch) }
        // Ids missing from groupOf give a null group; a null current marks no row playing.
        PhoneChannelRow(
            channel = ch,
            group = groupOf[ch.id],
            isPlaying = ch.id == current.value?.id,
            onClick = onClick,
        )
    }
}
