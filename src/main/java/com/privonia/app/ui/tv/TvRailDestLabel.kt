/*
 * Draws the text label of a navigation rail destination inside an animated-visibility content
 * block. The text comes from the destination's string resource. The selected flag switches both
 * the colour and the weight together.
 */
package com.privonia.app.ui.tv

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.privonia.app.ui.theme.xtText
import com.privonia.app.ui.theme.xtTextSecondary

import kotlin.Unit
import kotlin.jvm.functions.Function3

internal class TvRailDestLabel(
    private val dest: TvDest,
    private val selected: Boolean,
) : Function3<AnimatedVisibilityScope, Composer, Int, Unit> {

    @Composable
    override fun invoke(
        scope: AnimatedVisibilityScope,
        composer: Composer,
        changed: Int,
    ) {
        // Selected gives xtText in SemiBold, otherwise xtTextSecondary in Normal, with a single
        // line at 18sp.
        Text(
            text = stringResource(dest.labelRes),
            modifier = Modifier.padding(start = 16.dp),
            color = if (selected) xtText else xtTextSecondary,
            fontSize = 18.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1,
        )
    }
}
