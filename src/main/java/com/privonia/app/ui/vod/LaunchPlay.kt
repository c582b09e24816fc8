/*
 * Starts playback at startAtMs by delegating to playSafe.
 */
package com.privonia.app.ui.vod

internal suspend fun VodPlayerViewModel.launchPlay(
    startAtMs: Long,
) {
    playSafe(startAtMs)
}
