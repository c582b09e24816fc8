/*
 * Animates the banner pager one page forward.
 */
package com.privonia.app.ui.home

import androidx.compose.foundation.pager.PagerState
import com.privonia.data.repository.BannerItem

internal suspend fun PagerState.scrollToNextPage(items: List<BannerItem>) {
    // With 3 items on page 2, the target 3 is capped at 2.
    val target = (currentPage + 1).coerceAtMost(items.size - 1)
    animateScrollToPage(target)
}
