/*
 * Renders one group name in a lazy group list, as an item function called with the row's index.
 * The row at groupIdx counts as selected. It gets groupFocus, a filled background, primary text
 * colour and semibold weight. It also holds groupFocusReadyDelegate true while composed. Selecting
 * any row writes its id into groupIdDelegate. Pressing D-pad right on a row tries to move focus to
 * channelFocus, the channel list's requester.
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

private class TvMundoScreenGroupItem(
    private val items: List<ChannelGroup>,
    private val groupIdx: Int,
    private val groupFocus: FocusRequester,
    private val groupIdDelegate: MutableState<Long?>,
    private val groupFocusReadyDelegate: MutableState<Boolean>,
    private val channelFocus: FocusRequester
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        i: Int
    ) {
        val g = items[i]
        // Selection is by position, not by id, so groupIdx has to follow any reordering of items.
        val sel = i == groupIdx
        if (sel) {
            // Marks the selected group's focus target as attached while it is composed.
            DisposableEffect(Unit) {
                groupFocusReadyDelegate.value = true
                // The flag drops when the selected row leaves composition, for example when it is
                // scrolled away.
                onDispose { groupFocusReadyDelegate.value = false }
            }
        }
        // Modifier order matters: clip comes before background so the fill takes the 22dp rounded
        // shape, and padding comes last so it sits inside the fill. runCatching absorbs the
        // exception requestFocus throws when no composed node holds channelFocus.
        Text(
            g.name,
            modifier = Modifier
                .fillMaxWidth()
                .then(if (sel) Modifier.focusRequester(groupFocus) else Modifier)
                .tvFocusable(
                    22.dp,
                    1.03f,
                    onSelect = {
                        groupIdDelegate.value = g.id
                    },
                    onDpadRight = {
                        runCatching { channelFocus.requestFocus() }
                    }
                )
                .clip(RoundedCornerShape(22.dp))
                .background(if (sel) XtSurface2 else Color.Transparent)
                .padding(horizontal = 16.dp, vertical = 10.dp),
            color = if (sel) XtText else XtTextSecondary,
            fontSize = 17.sp,
            fontWeight = if (sel) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
