/*
 * Provides a mute toggle and a one-line volume control (toggle plus slider) for a player UI. The
 * caller owns the volume value and receives every change through onVolumeChange, so the button and
 * slider stay in sync by reading the same value and writing through the same callback. Only the
 * button keeps state of its own: the level it saved before muting, which it restores on unmute.
 */
package com.privonia.app.ui.common

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.privonia.app.R
import com.privonia.app.ui.theme.XtAccent
import com.privonia.app.ui.theme.XtSurface3

/**
 * Bouton mute / unmute avec mémorisation du volume précédent.
 *
 * - Si `volume` > 0.001 → mute : remet à zéro tout en mémorisant la valeur courante.
 * - Sinon → unmute : restaure la valeur mémorisée (par défaut 1f, au minimum 0.1f).
 */
@Composable
fun MuteButton(
    volume: Float,
    onVolumeChange: (Float) -> Unit,
    tint: Color,
    modifier: Modifier = Modifier,
    iconSize: Dp = 20.dp
) {
    val isMuted = volume <= 0.001f
    // Saveable state survives recreation and starts at 1f, so the first unmute without an earlier
    // mute restores full volume.
    val savedVolume = rememberSaveable { mutableFloatStateOf(1f) }

    IconButton(
        onClick = {
            if (isMuted) {
                // The 0.1 floor keeps unmute audible: after muting at 0.05, unmute restores 0.1
                // rather than 0.05.
                onVolumeChange(savedVolume.floatValue.coerceAtLeast(0.1f))
            } else {
                // The level is saved before reporting 0 because the caller's volume becomes 0
                // afterwards.
                savedVolume.floatValue = volume
                onVolumeChange(0f)
            }
        },
        modifier = modifier
    ) {
        // The icon shows the current state; the description names the action a click performs.
        Icon(
            imageVector = if (isMuted) Icons.AutoMirrored.Filled.VolumeOff else Icons.AutoMirrored.Filled.VolumeUp,
            contentDescription = stringResource(
                if (isMuted) R.string.player_unmute else R.string.player_mute
            ),
            modifier = Modifier.size(iconSize),
            tint = tint
        )
    }
}

/**
 * Contrôle volume sur une ligne (MuteButton + slider).
 */
@Composable
fun VolumeControl(
    volume: Float,
    onVolumeChange: (Float) -> Unit,
    tint: Color,
    width: Dp = 120.dp
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Slider drags never update the saved level, so after dragging to zero, the button
        // restores the last level saved by a click, or 1f.
        MuteButton(volume, onVolumeChange, tint)

        Slider(
            value = volume,
            onValueChange = onVolumeChange,
            modifier = Modifier.width(width),
            valueRange = 0f..1f,
            steps = 0,
            colors = SliderDefaults.colors(
                thumbColor = XtAccent,
                activeTrackColor = XtAccent,
                inactiveTrackColor = XtSurface3
            )
        )
    }
}
