package com.privonia.app.ui.tv

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import com.privonia.app.ui.common.NextEpisode
import com.privonia.app.ui.vod.VodPlayerViewModel

/**
 * Handles key events for the fullscreen VOD player.
 * Ignores every event while the panel, the episode list, a resume prompt or an error is showing.
 */
internal class KeyHandler(
    private val viewModel: VodPlayerViewModel,
    private val panelOpen: MutableState<Boolean>,
    private val episodesOpen: MutableState<Boolean>,
    private val resumeAt: androidx.compose.runtime.State<Long?>,
    private val error: androidx.compose.runtime.State<String?>,
    private val speed: androidx.compose.runtime.State<Float>,
    private val pendingSeekMs: MutableState<Long?>,
    private val showControls: MutableState<Boolean>,
    private val playing: androidx.compose.runtime.State<Boolean>,
    private val progress: androidx.compose.runtime.State<com.privonia.domain.port.PlayerProgress>,
    private val lastSeekKeyAt: MutableState<Long>,
    private val prevEp: androidx.compose.runtime.State<NextEpisode?>,
    private val onPlayNext: (seriesId: String, contentId: String) -> Unit,
    private val seriesId: String,
    private val nextEp: androidx.compose.runtime.State<NextEpisode?>,
    private val pausedByPanel: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {

    override fun invoke(e: KeyEvent): Boolean {
        // Returning false leaves the key unconsumed so other handlers can take it while an
        // overlay, prompt or error is up.
        if (panelOpen.value || episodesOpen.value) return false
        if (resumeAt.value != null || error.value != null) return false

        // Hold-right fast-forward: from the third key repeat playback runs at 2x (switched
        // only from 1x, dropping any pending seek); releasing the key while faster than 1x
        // goes back to 1x.
        if (e.key == Key.DirectionRight) {
            // A key-up at 1x falls through to the key-down check below and is left unconsumed.
            if (e.type == KeyEventType.KeyUp && speed.value > 1f) {
                viewModel.setSpeed(1f)
                return true
            }
            // Right-key repeats from 3 on stop here, so right-key seeking only sees repeats 0 to 2
            // and always steps 10s; the longer steps reach only left, rewind and fast-forward.
            if (e.type == KeyEventType.KeyDown && e.nativeKeyEvent.repeatCount >= 3) {
                if (speed.value == 1f) {
                    pendingSeekMs.value = null
                    viewModel.setSpeed(2f)
                }
                showControls.value = true
                return true
            }
        }

        if (e.type != KeyEventType.KeyDown) return false
        return when (e.key) {
            // These keys always toggle, while MediaPlay and MediaPause act only when the state
            // differs, so pressing them twice is harmless.
            Key.DirectionCenter, Key.Enter, Key.NumPadEnter, Key.MediaPlayPause -> {
                viewModel.togglePlay(); showControls.value = true; true
            }
            Key.MediaPlay -> {
                if (!playing.value) viewModel.togglePlay()
                showControls.value = true; true
            }
            Key.MediaPause -> {
                if (playing.value) viewModel.togglePlay()
                showControls.value = true; true
            }
            Key.DirectionLeft, Key.DirectionRight, Key.MediaRewind, Key.MediaFastForward -> {
                val forward = e.key == Key.DirectionRight || e.key == Key.MediaFastForward
                // Step grows the longer the key is held: 10s, 30s from 6 repeats,
                // 1min from 20 repeats.
                val rc = e.nativeKeyEvent.repeatCount
                val stepMs = when {
                    rc >= 20 -> 60_000L
                    rc >= 6 -> 30_000L
                    else -> 10_000L
                }
                // Steps accumulate on the pending target; the current position is only
                // the starting point. The target stays at least 5s before the end.
                val base = pendingSeekMs.value ?: progress.value.positionMs
                // Example: duration 60_000 gives max 55_000, and a duration under 5s gives 0. A
                // zero or negative duration leaves no upper limit.
                val max = if (progress.value.durationMs > 0L) (progress.value.durationMs - 5_000L).coerceAtLeast(0L) else Long.MAX_VALUE
                // Example: base 50_000, going back at repeat 8 gives 50_000 - 30_000 = 20_000.
                // Anything below 0 clamps to 0.
                val target = (base + (if (forward) stepMs else -stepMs)).coerceIn(0L, max)
                // Only the pending target is updated here; lastSeekKeyAt marks the time of this step.
                pendingSeekMs.value = target
                lastSeekKeyAt.value = System.currentTimeMillis()
                showControls.value = true; true
            }
            Key.MediaPrevious -> {
                prevEp.value?.let { onPlayNext(seriesId, it.contentId) }
                // With no previous episode this returns false and the key stays unconsumed;
                // MediaNext below works the same way.
                prevEp.value != null
            }
            Key.MediaNext -> {
                nextEp.value?.let { onPlayNext(seriesId, it.contentId) }
                nextEp.value != null
            }
            Key.DirectionDown -> { openPanel(viewModel, playing, pausedByPanel, panelOpen, showControls); true }
            Key.DirectionUp -> { showControls.value = true; true }
            else -> false
        }
    }
}
