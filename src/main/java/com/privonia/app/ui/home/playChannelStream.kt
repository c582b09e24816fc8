/*
 * Hands channel playback to the model and returns its stream info.
 */
package com.privonia.app.ui.home

import com.privonia.domain.model.Channel
import com.privonia.domain.model.StreamInfo

internal suspend fun playChannelStream(model: HomeViewModel, channel: Channel): StreamInfo {
    return model.playChannel(channel)
}
