package com.privonia.app.ui.common

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.privonia.app.ui.theme.XtAccent

/**
 * Root input watcher: any key press switches into keyboard mode, any pointer event
 * switches back. Key events are only observed, never consumed.
 */
fun Modifier.navInputRoot(): Modifier = this
    .onPreviewKeyEvent {
        // Only KeyDown switches modes, so key releases and repeats are ignored.
        if (it.type == KeyEventType.KeyDown) {
            NavInput.keyboardMode = true
        }
        false
    }
    .pointerInput(Unit) {
        // Keyed on Unit, so this loop starts once and never restarts on recomposition; any pointer
        // event, including a plain move, clears keyboard mode.
        awaitPointerEventScope {
            while (true) {
                awaitPointerEvent()
                NavInput.keyboardMode = false
            }
        }
    }

/**
 * Focusable with an animated scale on focus; the accent border and shadow are drawn only
 * while focused in keyboard mode.
 */
fun Modifier.navFocus(): Modifier = composed {
    val focused = remember { mutableStateOf(false) }
    val scale by animateFloatAsState(if (focused.value) 1.05f else 1f, label = "focusScale")
    this
        .onFocusChanged {
            // Ticks only on the change into focus, not when a callback repeats an already focused
            // state.
            if (it.isFocused && !focused.value) UiSound.tick()
            focused.value = it.isFocused
        }
        .focusable()
        .scale(scale)
        .then(
            if (focused.value && NavInput.keyboardMode) {
                // keyboardMode is a plain field, not Compose state, so flipping it redraws nothing
                // until something else recomposes.
                Modifier
                    .shadow(16.dp, RoundedCornerShape(14.dp), ambientColor = XtAccent, spotColor = XtAccent)
                    .border(4.dp, XtAccent, RoundedCornerShape(14.dp))
            } else {
                Modifier
            },
        )
}

/**
 * Makes a tile/row BOTH a clickable AND a focusable with the animated border ([navFocus]).
 * Plays the click sound before invoking [onClick].
 */
fun Modifier.navClick(onClick: () -> Unit): Modifier = composed {
    val base = navFocus()
    // Keyed on onClick, so the wrapper is rebuilt only when a different callback is passed.
    val act = remember(onClick) { { UiSound.click(); onClick() } }
    base.clickable(onClick = act)
}
