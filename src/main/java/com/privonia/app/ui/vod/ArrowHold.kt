/*
 * Turns D-pad left/right key events into calls to the seekBy and setSpeed callbacks, consuming
 * those two keys and returning false for all others. ACTION_DOWN repeats start hold behaviour, and
 * ACTION_UP either ends a fast-forward or performs a short-press skip. The fastForward flag
 * carries state from down events to the matching up event and to reset().
 */
package com.privonia.app.ui.vod

import android.view.KeyEvent

/**
 * D-pad left/right handling for the player:
 *
 *  - ▶ short press (released before [HOLD_MS]) → skip forward [STEP_MS].
 *  - ◀ short press → rewind [STEP_MS].
 *  - ▶ long hold → play at 2× while held; back to 1× on release.
 *  - ◀ long hold → repeated 30 s jumps back (60 s once held long), at most one
 *    every 300 ms.
 */
internal class ArrowHold(
    private val seekBy: (Long) -> Unit,
    private val setSpeed: (Float) -> Unit,
) {
    /**
     * Set on the first qualifying ▶ repeat, so setSpeed(2f) fires once per hold rather than on
     * every repeat.
     */
    private var fastForward = false
    /**
     * Event-clock time of the last rewind jump. Starting at 0 lets the first jump pass the gap
     * check.
     */
    private var lastRewindAt = 0L

    // Consumes every left/right event; other keys are passed on.
    fun onKey(native: KeyEvent): Boolean {
        val right = native.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
        val left = native.keyCode == KeyEvent.KEYCODE_DPAD_LEFT
        if (!right && !left) return false
        when (native.action) {
            KeyEvent.ACTION_DOWN -> {
                val repeats = native.repeatCount
                if (right && repeats >= HOLD_REPEATS && !fastForward) {
                    fastForward = true
                    setSpeed(2f)
                }
                if (left && repeats >= HOLD_REPEATS) {
                    val time = native.eventTime
                    // Throttle example: after a jump at eventTime 1000, a repeat at 1200 is
                    // ignored and one at 1300 jumps again.
                    if (time - lastRewindAt >= 300L) {
                        lastRewindAt = time
                        seekBy(-(if (repeats >= 40) 60_000L else 30_000L))
                    }
                }
            }
            KeyEvent.ACTION_UP -> {
                // A press lasting 450 ms or more gives no step on release, even if no hold action
                // ran.
                val held = (native.eventTime - native.downTime) >= HOLD_MS
                // Ending a fast-forward takes priority, so releasing ▶ after a hold restores 1×
                // without also skipping.
                if (right && fastForward) {
                    fastForward = false
                    setSpeed(1f)
                } else if (!held) {
                    seekBy(if (right) STEP_MS else -STEP_MS)
                }
            }
        }
        return true
    }

    // Restores normal speed if a fast-forward hold was active.
    fun reset() {
        if (fastForward) setSpeed(1f)
        fastForward = false
    }

    companion object {
        const val STEP_MS = 10_000L
        private const val HOLD_REPEATS = 3
        private const val HOLD_MS = 450L
    }
}
