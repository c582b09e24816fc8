/*
 * Animates the pager one page back; on page 0 the target stays 0.
 */
package com.privonia.app.ui.home

import androidx.compose.foundation.pager.PagerState

internal suspend fun PagerState.scrollToPreviousPage() {
    val target = (currentPage - 1).coerceAtLeast(0)
    animateScrollToPage(target)
}
