/*
 * Bundles every input the phone home tab list needs into a function object that takes a
 * LazyListScope. Invoking it forwards all sixteen captured values, with the scope last, to
 * phoneHomeTabRows, which builds the rows. The class adds no logic of its own. Some inputs are
 * State holders and others are plain lists, and they are passed on unchanged.
 */
package com.privonia.app.ui.phone

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.privonia.app.ui.home.HomeViewModel
import com.privonia.app.ui.home.RecentItem
import com.privonia.data.repository.BannerItem
import com.privonia.data.seed.VodItem

/**
 * Lambda local: contenido de la lista de PhoneHomeTab
 */
internal class PhoneHomeTabRowsContent(
    private val heroData: List<BannerItem>,
    private val favoriteIds: State<List<String>>,
    private val favoritesState: State<List<VodItem>>,
    private val seriesState: State<List<VodItem>>,
    private val viewModel: HomeViewModel,
    private val onPlayRecent: (RecentItem) -> Unit,
    private val recents: State<List<RecentItem>>,
    private val filter: MutableState<String>,
    private val onVodDetail: (String) -> Unit,
    private val movies: List<VodItem>,
    private val onOpenSection: (String) -> Unit,
    private val series: List<VodItem>,
    private val kids: List<VodItem>,
    private val anime: List<VodItem>,
    private val top10Section: String,
    private val popState: State<List<VodItem>>,
) : (LazyListScope) -> Unit {

    /**
     * Arguments are passed by position in field order. Several neighbors share a type, such as
     * movies, series, kids and anime, so reordering fields or parameters on either side would
     * still compile but feed the wrong lists to the wrong rows.
     */
    override fun invoke(p1: LazyListScope): Unit = phoneHomeTabRows(
        heroData,
        favoriteIds,
        favoritesState,
        seriesState,
        viewModel,
        onPlayRecent,
        recents,
        filter,
        onVodDetail,
        movies,
        onOpenSection,
        series,
        kids,
        anime,
        top10Section,
        popState,
        p1,
    )
}
