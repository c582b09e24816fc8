/*
 * Draws a small round close button for removing an entry from a recent list. It is a dark
 * translucent circle of the given size with a light close icon centered inside it. Click handling
 * is attached only when onClick is non-null; otherwise the button just shows the icon.
 */
package com.privonia.app.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.privonia.app.R

/**
 * Botón ✕ para quitar un "Seguir viendo". Si hay [onClick] lleva su propio
 * [navClick] (Enter/OK + clic táctil).
 */
@Composable
fun RecentRemoveButton(
    modifier: Modifier = Modifier,
    size: Dp = 28.dp,
    onClick: (() -> Unit)? = null,
) {
    // Clip comes before background so the fill is painted inside the circle. With the default 28
    // dp size, the circle is 28 dp across.
    Box(
        modifier = modifier
            .size(size).clip(CircleShape)
            .background(Color(0xB30A0A0D))
            .then(if (onClick != null) Modifier.navClick(onClick) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        // The icon scales with the button, so at the default 28 dp it is 15.4 dp.
        Icon(
            Icons.Filled.Close,
            contentDescription = stringResource(R.string.home_recent_remove),
            modifier = Modifier.size(size * 0.55f),
            tint = Color(0xFFF5F5F7),
        )
    }
}
