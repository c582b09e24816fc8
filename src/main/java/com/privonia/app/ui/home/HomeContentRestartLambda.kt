/*
 * Holds every argument of a home-content call so it can be run again. invoke passes them, in the
 * same order, to HomeContentBody, followed by the composer and the int it receives.
 */
package com.privonia.app.ui.home

import androidx.compose.runtime.Composer
import com.privonia.data.repository.BannerItem
import com.privonia.data.seed.VodItem

/* Passes the captured home content arguments, together with the composer, on to HomeContentBody. */
@Suppress("unused", "UNUSED_PARAMETER")
class HomeContentRestartLambda(
    val heroItems: List<BannerItem>,
    val railItems: List<VodItem>,
    val isLive: Boolean,
    val categoryItems: List<String>,
    val counts: Map<String, Int>,
    val onCategoryClick: (String) -> Unit,
    val bannerItems: List<BannerItem>,
    val title: String,
    val onLiveCategory: (String) -> Unit,
    val onVodCategory: (String) -> Unit,
    val onVodDetail: (String) -> Unit,
    val onLiveDetail: (String) -> Unit,
    val onHeroSelect: (BannerItem) -> Unit,
    val onSeeAll: (String) -> Unit,
    val columns: Int,
    val spacing: Int,
    val padding: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * p0 and p1 come from whoever calls this Function2 and are passed on unchanged as the last two
     * arguments.
     */
    override fun invoke(p0: Composer, p1: Int) {
        HomeContentBody(heroItems, railItems, isLive, categoryItems, counts, onCategoryClick, bannerItems, title, onLiveCategory, onVodCategory, onVodDetail, onLiveDetail, onHeroSelect, onSeeAll, columns, spacing, padding, p0, p1)
    }
}
