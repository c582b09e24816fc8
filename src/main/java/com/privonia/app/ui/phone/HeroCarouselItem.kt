package com.privonia.app.ui.phone

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.privonia.app.ui.home.HomeViewModel
import com.privonia.data.repository.BannerItem

/**
 * Lambda local: LazyItemScope.PhoneHeroCarousel(...)
 */
internal class HeroCarouselItem(
    private val heroData: List<BannerItem>,
    private val favoriteIds: State<List<String>>,
    private val viewModel: HomeViewModel,
    private val onVodDetail: (String) -> Unit,
) : @Composable() LazyItemScope.() -> Unit {

    /**
     * Shows at most the first 10 banners. isFavorite reads favoriteIds on every call, so a toggle
     * through the view model appears without rebuilding this object.
     */
    @Composable
    override fun invoke(p1: LazyItemScope) = PhoneHeroCarousel(
        banners = heroData.take(10),
        isFavorite = { phoneHomeTabFavoriteIds(favoriteIds).contains(it) },
        onToggleFavorite = { viewModel.toggleFavoriteId(it) },
        onOpenMovieDetail = onVodDetail,
    )
}
