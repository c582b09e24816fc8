/*
 * Draws one row of a lazy list of channel groups as a single-line, ellipsized label, styling the
 * row whose index equals groupIdx as selected. Only that row carries groupFocus, and while it
 * stays composed it holds groupFocusReadyDelegate at true, so the requester is known to be
 * attached. Activating any row writes its group id into groupIdDelegate.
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

private class ChannelGroupItem(
    private val items: List<ChannelGroup>,
    private val groupIdx: Int,
    private val groupFocus: FocusRequester,
    private val groupIdDelegate: MutableState<Long?>,
    private val groupFocusReadyDelegate: MutableState<Boolean>,
    private val channelFocus: FocusRequester,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val group = items[index]
        val selected = index == groupIdx

        if (selected) {
            // Keyed on Unit, so it runs once each time the selected branch enters composition.
            // onDispose clears the flag when the row scrolls out or another index becomes
            // selected.
            DisposableEffect(Unit) {
                groupFocusReadyDelegate.value = true
                onDispose { groupFocusReadyDelegate.value = false }
            }
        }

        val textColor = if (selected) XtText else XtTextSecondary
        val weight = if (selected) FontWeight.SemiBold else FontWeight.Normal

        Text(
            text = group.name,
            fontSize = 17.sp,
            color = textColor,
            fontWeight = weight,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .then(if (selected) Modifier.focusRequester(groupFocus) else Modifier)
                    .tvFocusable(
                        shape = 22.dp,
                        focusedScale = 1.03f,
                        onSelect = {
                            groupIdDelegate.value = group.id
                        },
                        onFocus = {
                        },
                    ).clip(RoundedCornerShape(22.dp))
                    .background(if (selected) XtSurface2 else Color.Transparent)
                    .padding(horizontal = 16.dp, vertical = 10.dp),
        )
    }
}
