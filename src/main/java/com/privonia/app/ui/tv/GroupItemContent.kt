/*
 * Renders one group name in a lazy TV list, highlighted when its index equals groupIdx. The
 * selected row carries groupFocus and keeps groupFocusReady true while composed. Focusing any row
 * stores its id in groupId, and clicking one moves focus to channelFocus, handing navigation over
 * to the channel list.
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
import com.privonia.app.ui.theme.xtSurface2
import com.privonia.app.ui.theme.xtText
import com.privonia.app.ui.theme.xtTextSecondary

private class GroupItemContent(
    private val items: List<ChannelGroup>,
    private val groupIdx: Int,
    private val groupFocus: FocusRequester,
    private val groupId: MutableState<Long?>,
    private val groupFocusReady: MutableState<Boolean>,
    private val channelFocus: FocusRequester,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val g = items[index]
        // Selection goes by position, not by id, so groupIdx must index this same items list.
        val isSel = index == groupIdx
        // El grupo seleccionado avisa cuando ya puede recibir el foco.
        if (isSel) DisposableEffect(Unit) {
            groupFocusReady.value = true
            // The flag resets when the selected row leaves composition, so it reflects whether
            // groupFocus has an attached row.
            onDispose { groupFocusReady.value = false }
        }
        // Padding comes after background, so the rounded fill covers the padded area around the
        // text. The clip uses the same 22.dp radius passed to tvFocusable.
        Text(
            text = g.name,
            color = if (isSel) xtText else xtTextSecondary,
            fontSize = 17.sp,
            fontWeight = if (isSel) FontWeight.SemiBold else FontWeight.Normal,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            modifier = Modifier
                .fillMaxWidth()
                .then(if (isSel) Modifier.focusRequester(groupFocus) else Modifier)
                .tvFocusable(
                    22.dp,
                    1.03f,
                    onFocus = { groupId.value = g.id },
                    onClick = { channelFocus.requestFocus() },
                )
                .clip(RoundedCornerShape(22.dp))
                .background(if (isSel) xtSurface2 else Color.Transparent)
                .padding(horizontal = 16.dp, vertical = 10.dp),
        )
    }
}
