/*
 * Draws one clickable channel entry as a horizontal row: a logo or two-letter placeholder, the
 * channel number, the name and an EPG marker. The selected flag swaps the background and text
 * colors, and activating the row hands the same Channel back through onPlay.
 */
package com.privonia.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.privonia.app.ui.common.EpgDot
import com.privonia.app.ui.common.navClick
import com.privonia.app.ui.theme.XtAccent
import com.privonia.app.ui.theme.XtSurface2
import com.privonia.app.ui.theme.XtTextSecondary
import com.privonia.domain.model.Channel

@Composable
fun ChannelRow(channel: Channel, selected: Boolean, onPlay: (Channel) -> Unit) {
    val shape = RoundedCornerShape(10.dp)
    // The clip comes before the background in the chain, so the fill takes the rounded shape.
    Row(
        Modifier.fillMaxWidth().clip(shape).background(if (selected) XtAccent else XtSurface2)
            .navClick { onPlay(channel) }
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // When logoUrl is null, the elvis branch draws a box of the same 60 by 38 size instead, so
        // rows with and without logos keep their numbers and names aligned.
        channel.logoUrl?.let {
            AsyncImage(model = it, contentDescription = channel.name,
                modifier = Modifier.width(60.dp).height(38.dp).clip(RoundedCornerShape(6.dp)),
                contentScale = ContentScale.Fit)
        } ?: Box(Modifier.width(60.dp).height(38.dp).clip(RoundedCornerShape(6.dp)).background(XtSurface2),
            contentAlignment = Alignment.Center) {
            // take(2) also accepts shorter names: "news" becomes "NE", a one-letter name shows
            // that letter, and an empty name shows nothing.
            Text(channel.name.take(2).uppercase(), color = if (selected) XtAccent else XtTextSecondary,
                style = MaterialTheme.typography.labelMedium)
        }
        Text(channel.number.toString(), Modifier.padding(start = 12.dp, end = 10.dp),
            color = if (selected) MaterialTheme.colorScheme.onPrimary else XtTextSecondary,
            style = MaterialTheme.typography.labelMedium)
        // weight(1f) gives the name all the width left after the fixed logo and number. A long
        // name is then cut to one line with an ellipsis and does not push EpgDot out of the row.
        Text(channel.name, Modifier.weight(1f),
            color = if (selected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // The marker is looked up by channel name, not by number.
        EpgDot(channelName = channel.name, modifier = Modifier.padding(start = 6.dp))
    }
}
