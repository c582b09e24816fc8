/*
 * Renders the hero carousel as a lazy list item with at most the first ten banners, and sends
 * favorite toggles to the view model.
 */
package com.privonia.app.ui.phone

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.privonia.app.ui.home.HomeViewModel
import com.privonia.data.repository.BannerItem

/**
 * Lambda local: LazyItemScope.PhoneHeroCarousel(...)
 */
@Composable
internal fun LazyItemScope.HeroCarouselItem(
    heroData: List<BannerItem>,
    favoriteIds: State<List<String>>,
    viewModel: HomeViewModel,
    onVodDetail: (String) -> Unit,
) {
    // isFavorite calls phoneHomeTabFavoriteIds on every check rather than capturing one list up
    // front.
    PhoneHeroCarousel(
        items = heroData.take(10),
        isFavorite = { phoneHomeTabFavoriteIds(favoriteIds).contains(it) },
        onToggleFavorite = { viewModel.toggleFavoriteId(it) },
        onOpen = onVodDetail,
    )
}
