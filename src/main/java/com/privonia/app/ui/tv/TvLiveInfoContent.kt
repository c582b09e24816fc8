/*
 * Draws the player's bottom info bar from a channel, the current programme title, the EPG list and
 * a group name. Left to right it shows the channel logo, a text column and a live badge, over a
 * gradient that runs from transparent to near-opaque black. The text column holds the channel
 * name, an optional now-on-air line and a footer that joins the group name with key hints.
 */
package com.privonia.app.ui.tv

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import com.privonia.app.R
import com.privonia.app.ui.theme.xtAccent
import com.privonia.app.ui.theme.xtText
import com.privonia.app.ui.theme.xtTextSecondary
import com.privonia.domain.model.Channel
import com.privonia.domain.model.EpgProgram

/**
 * Bottom info bar: logo, name, the programme on air, group and key hints, and the live badge.
 */
@Composable
internal fun PlayerInfoBar(channel: Channel?, nowTitle: String?, epg: List<EpgProgram>, groupName: String) {
    val nowOnAir = nowTitle
    run {
        // The EPG key hint is added only when at least one programme is known. With an empty list
        // the suffix is empty, and the footer shows only the base key hints.
        val tertiaryHeader = if (epg.isNotEmpty()) " · ${stringResource(R.string.tv_live_keys_epg)}" else ""
        val mixedHint: String = "${stringResource(R.string.tv_live_keys)}$tertiaryHeader"
        val group = groupName
        // Blank parts are dropped before joining. An empty group name therefore leaves just the
        // hints, with no leading separator, while group "News" gives "News  ·  <hints>".
        val footerLine = listOf(group, mixedHint).filter { availableText1 -> availableText1.isNotBlank() }.joinToString("  ·  ")
        // Padding uses the TV safe-area insets, plus 8 dp extra vertically.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xE6000000))))
                .padding(horizontal = TvSafe.horizontal, vertical = TvSafe.vertical + 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null channel or logo URL passes a null model, yet the fixed 96×56 dp slot is still
            // reserved. Fit scales the logo to lie inside that slot without cropping.
            AsyncImage(
                model = channel?.logoUrl,
                contentDescription = null,
                modifier = Modifier.size(width = 96.dp, height = 56.dp),
                contentScale = ContentScale.Fit,
            )
            // weight(1f) gives this column all the width left over after the logo and badge, which
            // pushes the badge to the row's end.
            Column(
                modifier = Modifier.padding(start = 20.dp).weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // With no channel the name is an empty string, so the name line still takes up its
                // row.
                Text(channel?.name ?: "", color = xtText, fontSize = 26.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                // This line appears only for a non-null title, which fills the resource's format
                // argument.
                nowOnAir?.let { now -> Text(stringResource(R.string.tv_now_on_air, now), color = xtText, fontSize = 17.sp, maxLines = 1) }
                // This footer line has no maxLines limit, unlike the two lines above, so a long
                // group name can wrap.
                Text(footerLine, color = xtTextSecondary, fontSize = 15.sp)
            }
            // The live badge is white bold text on an accent chip. clip comes before background,
            // so the fill follows the 6 dp corners.
            Text(
                text = stringResource(R.string.tv_live_badge),
                modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(xtAccent)
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
