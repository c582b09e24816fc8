/*
 * Renders one tile of a lazy category grid from a list of name and live-flag pairs. Live
 * categories get a gradient that ends in a tinted accent, and the others end in plain surface. A
 * remembered CategoryGridClick sends each tap to the live or the VOD callback with the category
 * name. The label text comes from homeCategoryLabel.
 */
package com.privonia.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.privonia.app.ui.common.navClick
import com.privonia.app.ui.theme.xtAccent
import com.privonia.app.ui.theme.xtSurface
import com.privonia.app.ui.theme.xtSurface2

/* Category tile of the grid; each item pairs a category name with whether it is a live category. */
@Suppress("unused", "UNUSED_PARAMETER")
class CategoryGridItem(
    internal val items: List<Pair<String, Boolean>>,
    internal val onLiveCategory: (String) -> Unit,
    internal val onVodCategory: (String) -> Unit,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, or this lookup throws IndexOutOfBoundsException.
        val (name, isLive) = items[index]
        val cardModifier = Modifier.width(280.dp).height(96.dp).clip(
            RoundedCornerShape(16.dp),
        ).background(
            Brush.linearGradient(
                listOf(xtSurface2, if (isLive) xtAccent.copy(alpha = 0.25f) else xtSurface),
            ),
        )
        // The click object is keyed on all four inputs. It is rebuilt only when one of them
        // changes and is otherwise reused across recompositions.
        val onClick = remember(isLive, onLiveCategory, name, onVodCategory) {
            CategoryGridClick(isLive, onLiveCategory, name, onVodCategory)
        }
        // Padding is chained after navClick, so it insets only the label and not the card that the
        // click modifier wraps.
        val clickModifier = cardModifier.navClick(onClick)
        Box(
            modifier = clickModifier.padding(horizontal = 18.dp, vertical = 14.dp),
            contentAlignment = Alignment.BottomStart,
        ) {
            Text(
                text = homeCategoryLabel(name),
                color = Color(0xFFF5F5F7),
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily.SansSerif,
            )
        }
    }
}
