package com.privonia.app.ui.vod

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun VodPlayerViewModel.seekWhenReady(startAtMs: Long) {
    // Aguarda até 3 s o vídeo ficar "não pronto", espera ficar pronto e só então
    // faz o seek para a posição inicial.
    withTimeoutOrNull(3_000) { player.videoReady.first { !it } }
    player.videoReady.first { it }
    // Runs only after videoReady emits true; with no timeout there, seekTo may never run.
    player.seekTo(startAtMs)
}
