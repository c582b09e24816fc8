package com.privonia.app.ui.vod

import com.privonia.domain.model.StreamInfo
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun VodPlayerViewModel.rememberRecentSafely(info: StreamInfo) {
    // Every exception other than CancellationException is caught and discarded; the caller never
    // sees a failure.
    runCatching {
        rememberRecent(info.episodeNumber)
    }.onFailure { if (it is CancellationException) throw it }
}
