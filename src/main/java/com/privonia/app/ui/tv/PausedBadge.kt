/*
 * Draws a round, translucent black badge with a white pause icon; clicking it calls togglePlay and
 * sets showControls so the player's controls reappear along with the playback change.
 */
package com.privonia.app.ui.tv

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.privonia.app.R
import com.privonia.app.ui.vod.VodPlayerViewModel

/**
 * As an extension on AnimatedVisibilityScope, this can only be called from inside an
 * AnimatedVisibility content block.
 */
@Composable
 internal fun AnimatedVisibilityScope.PausedBadge(
    viewModel: VodPlayerViewModel,
    showControls: MutableState<Boolean>,
) {
    // The clip comes before clickable so the press indication stays inside the circle.
    Box(
        modifier = Modifier
            .size(112.dp)
            .background(Color.Black.copy(alpha = 0.45f), CircleShape)
            .clip(CircleShape)
            .clickable { viewModel.togglePlay(); showControls.value = true },
        contentAlignment = Alignment.Center,
    ) {
        // The content description comes from a string resource, so accessibility services announce
        // the paused state.
        Icon(
            imageVector = Icons.Filled.Pause,
            contentDescription = stringResource(R.string.tv_paused),
            modifier = Modifier.size(64.dp),
            tint = Color.White,
        )
    }
}
