package com.privonia.app.ui.vod

import com.privonia.domain.model.StreamInfo

internal suspend fun VodPlayerViewModel.rememberRecentSafely(info: StreamInfo) {
    // Every exception, CancellationException included, is caught and discarded; the caller never
    // sees a failure.
    runCatching {
        rememberRecent(info.episodeNumber)
    }
}
