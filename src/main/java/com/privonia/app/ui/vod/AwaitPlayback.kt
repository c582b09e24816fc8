package com.privonia.app.ui.vod

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Suspends until videoReady emits true, with no timeout; progressValid stays unchanged until then.
 */
internal suspend fun VodPlayerViewModel.awaitPlayback() {
    // Aguarda até 3 s o vídeo ficar "não pronto" e, depois, espera ficar pronto
    // antes de marcar o progresso como válido.
    withTimeoutOrNull(3_000) { player.videoReady.first { !it } }
    player.videoReady.first { it }
    progressValid = true
}
