/*
 * Chip categories for recent home items, each constant carrying the string resource id for its
 * label.
 */
package com.privonia.app.ui.home

import com.privonia.app.R
import com.privonia.domain.i18n.AppLanguage

/** Categoría del reciente (chip), con su etiqueta traducida. */
enum class RecentKind(private val labelRes: Int) {
    LIVE(R.string.home_kind_live), MOVIE(R.string.home_kind_movie),
    SERIES(R.string.home_kind_series), KIDS(R.string.home_kind_kids), ANIME(R.string.home_kind_anime);

    /**
     * Looked up through AppLanguage on every read rather than stored once in the constant.
     */
    val label: String get() = AppLanguage.str(labelRes)
}
