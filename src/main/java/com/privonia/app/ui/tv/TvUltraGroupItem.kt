/*
 * Renders the group name at a given index of a lazy list as a focusable text row. The row whose
 * index equals groupIdx is highlighted with brighter text, a semibold weight and a surface
 * background. Only that row carries groupFocus and passes groupFocusReady to GroupFocusReadyEffect
 * after it is composed. Clicking any row runs GroupClickAction with that group and groupId.
 * Focusing a row runs ChannelFocusAction with the item scope and channelFocus.
 */
package com.privonia.app.ui.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.privonia.app.ui.common.ChannelGroup
import com.privonia.app.ui.theme.XtSurface2
import com.privonia.app.ui.theme.XtText
import com.privonia.app.ui.theme.XtTextSecondary

internal class TvUltraGroupItem(
    private val items: List<ChannelGroup>,
    private val groupIdx: Int,
    private val groupFocus: FocusRequester,
    private val groupId: MutableState<Long?>,
    private val groupFocusReady: MutableState<Boolean>,
    private val channelFocus: FocusRequester,
) {
    @Composable
    fun Content(scopeGroup: LazyItemScope, it: Int) {
            val grp = items[it]
            // Selection is by position, not by group identity: if items is reordered while
            // groupIdx stays the same, a different group is highlighted. A groupIdx of -1 or past
            // the end highlights nothing.
            val selected = it == groupIdx
            if (selected) {
                // Keyed on Unit, the effect runs once each time the selected row enters
                // composition, not on every recomposition.
                DisposableEffect(Unit) {
                    GroupFocusReadyEffect(groupFocusReady)
                }
            }
            // Clip and background come after tvFocusable, and padding comes last. This way the
            // rounded 22 dp background covers the 16 by 10 dp padding around the single-line,
            // ellipsized name.
            Text(
                grp.name, color = if (selected) XtText else XtTextSecondary, fontSize = 17.sp,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                overflow = TextOverflow.Ellipsis, maxLines = 1,
                modifier = Modifier.fillMaxWidth().then(if (selected) Modifier.focusRequester(groupFocus) else Modifier)
                    .tvFocusable(22.dp, 1.03f,
                        onClick = remember(groupId, grp) { GroupClickAction(grp, groupId) },
                        onFocus = remember(scopeGroup) { ChannelFocusAction(scopeGroup, channelFocus) })
                    .clip(RoundedCornerShape(22.dp))
                    .background(color = if (selected) XtSurface2 else Color.Transparent)
                    .padding(horizontal = 16.dp, vertical = 10.dp)
            )
        }
}
