/*
 * Draws one entry of a lazy list of option labels as a rounded, clickable box whose fill colour
 * and text weight show whether its index is selected. The focus requester attaches only to the
 * selected entry, or to entry 0 when selected falls outside options, so a caller can move focus
 * there.
 */
package com.privonia.app.ui.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.privonia.app.ui.theme.XtAccent
import com.privonia.app.ui.theme.XtSurface2
import com.privonia.app.ui.theme.XtText

class TvOptionRowItem(
    private val items: List<String>,
    private val selected: Int,
    private val focus: FocusRequester?,
    private val options: List<String>,
    private val onSelect: (Int) -> Unit
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val s = items.get(index)
        // Example: with selected = -1 and three options, nothing is selected and index 0 takes the
        // focus requester. With selected = 1, only index 1 does.
        val isSelected = selected == index
        // Request focus on the selected item, or on the first item when no valid selection exists
        val modifier = (if (focus != null && (isSelected || (!(selected >= 0 && selected < options.size)) && index == 0)) Modifier.focusRequester(focus) else Modifier)
        val shape = RoundedCornerShape(22.dp)
        // Order matters: clip precedes background so the fill follows the 22 dp corners, and
        // padding comes last so the fill extends under the padded text.
        val chipModifier = Modifier.then(modifier)
            .tvFocusable(22.dp, 1.08f, Color.White) { onSelect(index) }
            .clip(shape)
            .background(if (isSelected) XtAccent else XtSurface2)
            .padding(horizontal = 22.dp, vertical = 10.dp)
        Box(modifier = chipModifier, contentAlignment = Alignment.Companion.Center) {
            Text(
                text = s,
                color = XtText,
                fontSize = 17.sp,
                fontWeight = if (isSelected) FontWeight.Companion.SemiBold else FontWeight.Companion.Normal
            )
        }
    }
}
