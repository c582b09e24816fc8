/*
 * Handler that records ch as the focused channel and stores its id as the last channel id,
 * updating both shared states.
 */
package com.privonia.app.ui.tv

import androidx.compose.runtime.MutableState

internal class TvLiveChannelSelect(
    private val ch: com.privonia.domain.model.Channel,
    private val focusedChannel: MutableState<com.privonia.domain.model.Channel?>,
    private val lastChannelId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        focusedChannel.value = ch
        lastChannelId.value = ch.id
    }
}
