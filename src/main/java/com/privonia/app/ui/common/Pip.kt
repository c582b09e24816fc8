package com.privonia.app.ui.common

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Picture-in-picture state shared between the activity and the player.
 *
 * [isCasting] is supplied by the app so the player can leave a cast session
 * untouched instead of reloading the stream locally.
 */
object Pip {
    private val _inPip = MutableStateFlow(false)
    val inPip: StateFlow<Boolean> = _inPip.asStateFlow()

    /** Playing state published by the registered player. */
    private val _playing = MutableStateFlow(false)
    val playing: StateFlow<Boolean> = _playing.asStateFlow()

    /** True while a cast session is active. */
    @Volatile var isCasting: () -> Boolean = { false }

    @Volatile private var skipReload = false

    /**
     * Only a true-to-false change sets the flag; the old value must be read before it is
     * overwritten.
     */
    fun setInPip(value: Boolean) {
        // Leaving PiP: the next resume must reuse the live media instead of reloading.
        if (_inPip.value && !value) skipReload = true
        _inPip.value = value
    }

    /** Fully closing the player resets the skip flag for the next open. */
    fun closed() { skipReload = false }

    /**
     * Consumes the one-shot skip flag. True when the player should set up its
     * own stream; false when it must reuse the live media (after leaving PiP or
     * while casting).
     */
    fun shouldReloadOnResume(): Boolean {
        val reuse = skipReload || isCasting()
        // Cleared on every call, even when casting made the decision, so only the first resume
        // after leaving PiP skips the reload.
        skipReload = false
        return !reuse
    }

    /** The currently registered player key. */
    private var owner: Any? = null

    /** Registers [key] as the current player; it then owns [playing]. */
    internal fun register(key: Any, playing: Boolean) {
        owner = key
        _playing.value = playing
    }

    /** Clear only when [key] is still the registered owner; leaves a newer open alone. */
    internal fun unregister(key: Any) {
        // Identity check: a stale player unregistering late leaves a newer owner and its playing
        // state intact.
        if (owner === key) {
            owner = null
            _playing.value = false
        }
    }
}
