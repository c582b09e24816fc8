/*
 * Turns a held centre or Enter key on a recent item into exactly one removal. Repeated key-downs
 * call onRemove once and set the shared longFired flag. The matching key-up clears that flag and
 * is consumed. Short presses and all other keys return false, so they fall through to other
 * handlers.
 */
package com.privonia.app.ui.tv

import android.view.KeyEvent as AndroidKeyEvent

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type

import com.privonia.app.ui.home.RecentItem

import kotlin.Unit
import kotlin.jvm.functions.Function1

internal class TvRecentRowRemoveKey(
    private val onRemove: (RecentItem) -> Unit,
    private val item: RecentItem,
    private val longFired: MutableState<Boolean>,
) : Function1<KeyEvent, Boolean> {

    override fun invoke(event: KeyEvent): Boolean {
        val native: AndroidKeyEvent = event.nativeKeyEvent
        val remote = native.keyCode == AndroidKeyEvent.KEYCODE_DPAD_CENTER ||
            native.keyCode == AndroidKeyEvent.KEYCODE_ENTER
        if (!remote) return false
        return when (event.type) {
            KeyEventType.KeyDown -> {
                // A repeated key-down means the button is held: remove once per hold.
                if (native.repeatCount > 0) {
                    if (!longFired.value) {
                        longFired.value = true
                        onRemove(item)
                    }
                    true
                } else {
                    // A first key-down has repeatCount 0 and is not consumed; while held, the
                    // counts go 0, 1, 2, and only 1 removes.
                    false
                }
            }
            KeyEventType.KeyUp -> {
                // Consuming the release after a removal keeps that key-up from reaching other
                // handlers.
                if (longFired.value) {
                    longFired.value = false
                    true
                } else {
                    false
                }
            }
            else -> false
        }
    }
}
