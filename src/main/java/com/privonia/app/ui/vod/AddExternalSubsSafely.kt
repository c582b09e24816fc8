package com.privonia.app.ui.vod

import com.privonia.domain.model.StreamInfo
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun VodPlayerViewModel.addExternalSubsSafely(info: StreamInfo) {
    // Any exception from addExternalSubs other than CancellationException is discarded, so the
    // caller always continues.
    runCatching { addExternalSubs(info) }.onFailure { if (it is CancellationException) throw it }
}
