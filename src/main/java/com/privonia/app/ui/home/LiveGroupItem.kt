/*
 * Draws the header row of one channel group in a live channel list, with an arrow, the group name
 * and a badge showing its channel count. Expansion state lives with the caller, which passes in
 * isOpen and the full openSet and receives the updated set through onOpenGroups; the row keeps no
 * state of its own.
 */
package com.privonia.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.privonia.app.R
import com.privonia.app.ui.common.ChannelGroup
import com.privonia.app.ui.common.navClick
import com.privonia.app.ui.theme.xtTextSecondary

/**
 * isOpen must match whether group.id is in openSet; the toggle trusts isOpen, so a mismatch makes
 * a tap return the set unchanged.
 */
@Composable
private fun LazyItemScope.LiveGroupItem(
    isOpen: Boolean,
    onOpenGroups: (Set<Long>) -> Unit,
    openSet: Set<Long>,
    group: ChannelGroup
) {
    // Clip comes before background so the open-state fill has rounded corners, and padding comes
    // after navClick so navClick's modifier wraps the padded area. Example: with openSet {3, 7},
    // group.id 7 and isOpen true, a tap sends {3}.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(if (isOpen) Color(4280098085) else Color.Transparent)
            .navClick {
                // Toggle this group's id in the set of expanded groups.
                onOpenGroups.invoke(
                    if (isOpen) openSet.minus(group.id) else openSet.plus(group.id)
                )
            }
            .padding(horizontal = 8.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The label names the action a tap would take: collapse when open, expand when closed.
        val description = stringResource(
            id = if (isOpen) R.string.home_collapse else R.string.home_expand
        )
        // Rotating 90 degrees when open turns the right-pointing arrow downward.
        Icon(
            imageVector = Icons.Filled.KeyboardArrowRight,
            contentDescription = description,
            modifier = Modifier
                .size(16.dp)
                .rotate(if (isOpen) 90.0f else 0.0f),
            tint = xtTextSecondary
        )
        Spacer(modifier = Modifier.width(8.dp))
        // weight(1f) gives the name all leftover width, pushing the count badge to the row's end.
        Text(
            modifier = Modifier.weight(1.0f),
            text = group.name,
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold
        )
        // A 999.dp corner radius exceeds half the badge height, so the badge is pill-shaped; a
        // group with 12 channels shows 12.
        Text(
            modifier = Modifier
                .clip(RoundedCornerShape(999.dp))
                .background(Color(4280558638))
                .padding(horizontal = 6.dp, vertical = 3.dp),
            text = group.channels.size.toString(),
            color = xtTextSecondary,
            style = MaterialTheme.typography.labelMedium
        )
    }
}
