package com.privonia.app.ui.vod

import com.privonia.domain.model.StreamInfo

internal suspend fun VodPlayerViewModel.addExternalSubsSafely(info: StreamInfo) {
    // Any exception from addExternalSubs is discarded, so the caller always continues.
    runCatching { addExternalSubs(info) }
}
