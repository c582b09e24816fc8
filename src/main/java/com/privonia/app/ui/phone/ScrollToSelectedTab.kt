package com.privonia.app.ui.phone

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

/** Scrolls the bar so the selected tab sits centered in the visible width, clamped to the scroll range. */
private suspend fun scrollToSelectedTab(
    density: Density,
    tabs: List<PhoneTab>,
    selected: PhoneTab,
    scroll: androidx.compose.foundation.ScrollState,
    itemWidth: Dp,
    scope: BoxWithConstraintsScope,
) {
    val itemWidthPx = with(density) { itemWidth.roundToPx() }
    val visiblePx = with(density) { scope.maxWidth.roundToPx() }
    // A tab missing from the list gives -1; the coercion treats it as the first tab.
    val targetIdx = tabs.indexOf(selected).coerceAtLeast(0)
    // Example: index 3, 100px items, 400px visible gives 300 - 150 = 150.
    val centered = (targetIdx * itemWidthPx) - ((visiblePx - itemWidthPx) / 2)
    val target = centered.coerceIn(0, scroll.maxValue)
    scroll.animateScrollTo(target)
}
