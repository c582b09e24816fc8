/*
 * Adds TV remote focus feedback to a modifier: a remembered focus flag drives an animated scale
 * and, while focused, a rounded border with optional fill. The alias parameters fall back to one
 * another, so focusScale defaults to scale and then to scaleTo. When onClick is given, clickable
 * is attached; only when it is null is a plain focusable added.
 */
package com.privonia.app.ui.tv

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.privonia.app.ui.common.UiSound
import com.privonia.app.ui.theme.XtAccent

/**
 * TV focus modifier. Focused items grow and get a border ring.
 * Tick only on unfocused→focused.
 */
fun Modifier.tvFocusable(
    corner: Dp = 12.dp,
    scaleTo: Float = 1.08f,
    focusColor: Color = XtAccent,
    onFocused: () -> Unit = {},
    cornerRadius: Dp = corner,
    scale: Float = scaleTo,
    focusScale: Float = scale,
    fillColor: Color? = null,
    strokeColor: Color = focusColor,
    onClick: (() -> Unit)? = null,
): Modifier = composed {
    // Written only by the focus callback below and read by the scale, the border and the tick
    // check.
    var focused by remember { mutableStateOf(false) }
    // Animates toward focusScale while focused and back to 1f after; with the default 1.08 a
    // focused item draws 8% larger.
    val grown by animateFloatAsState(if (focused) focusScale else 1f, label = "tvFocusScale")
    this
        .scale(grown)
        .then(
            if (focused) {
                // Added after scale, so the ring grows with the content; the fill, if given, uses
                // the same rounded shape.
                Modifier.border(3.dp, strokeColor, RoundedCornerShape(cornerRadius))
                    .then(if (fillColor != null) Modifier.background(fillColor, RoundedCornerShape(cornerRadius)) else Modifier)
            } else {
                Modifier
            },
        )
        .onFocusChanged {
            // Reads the previous flag before the assignment below overwrites it; a repeat focused
            // event while already focused fires nothing.
            if (it.isFocused && !focused) {
                UiSound.tick()
                onFocused()
            }
            focused = it.isFocused
        }
        .then(if (onClick != null) Modifier.clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onClick) else Modifier)
        .then(if (onClick == null) Modifier.focusable() else Modifier)
}
