/*
 * Reloads a channel by making the same model playChannel call used for first playback.
 */
package com.privonia.app.ui.home

import com.privonia.domain.model.Channel
import com.privonia.domain.model.StreamInfo

internal suspend fun reloadChannelStream(model: HomeViewModel, channel: Channel): StreamInfo {
    return model.playChannel(channel)
}
