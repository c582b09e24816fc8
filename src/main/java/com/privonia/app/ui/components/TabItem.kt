/*
 * Draws one selectable navigation row: a small marker, an icon and a one-line title, laid out left
 * to right inside a rounded, clickable box. The selected flag is the only state, and it sets three
 * colors together: the marker fill, the icon tint and the title color. Taps go through navClick to
 * the caller's onClick.
 */
package com.privonia.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.privonia.app.ui.common.navClick
import com.privonia.app.ui.theme.XtAccent
import com.privonia.app.ui.theme.XtTextSecondary

@Composable
fun TabItem(
    title: String,
    icon: ImageVector,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // Padding comes after navClick, so the whole padded area responds to taps, and clip comes
    // first, so anything navClick draws is cut to the 10 dp corners.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .navClick(onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        // The marker box is empty, so its size comes from padding alone: 8 dp wide and 4 dp tall.
        // When the row is not selected it is transparent but still takes up that space, so icons
        // line up across rows.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // active indicator
            Box(
                modifier = Modifier
                    .background(
                        if (selected) XtAccent else Color.Transparent,
                        RoundedCornerShape(3.dp)
                    )
                    .padding(horizontal = 4.dp, vertical = 2.dp),
                contentAlignment = Alignment.TopStart
            ) { }
            Spacer(Modifier.width(10.dp))
            // The icon's accessibility label is the title text.
            Icon(
                imageVector = icon,
                contentDescription = title,
                modifier = Modifier.size(20.dp),
                tint = if (selected) XtAccent else XtTextSecondary
            )
            // The 14 sp fontSize overrides the size set by titleMedium, and maxLines = 1 keeps
            // every row one line tall.
            Text(
                text = title,
                modifier = Modifier.padding(start = 10.dp),
                color = if (selected) MaterialTheme.colorScheme.onSurface else XtTextSecondary,
                style = MaterialTheme.typography.titleMedium,
                fontSize = 14.sp,
                maxLines = 1
            )
        }
    }
}
