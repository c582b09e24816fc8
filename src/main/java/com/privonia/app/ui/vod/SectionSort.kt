/*
 * Defines the sort criteria, each tied to a string resource id that becomes its displayed label.
 */
package com.privonia.app.ui.vod

import com.privonia.app.R
import com.privonia.domain.i18n.AppLanguage

/** Criterios de orden. */
enum class SectionSort(val labelRes: Int) {
    RECENTES(R.string.filter_sort_recent),
    POPULARES(R.string.filter_sort_popular),
    VALORADOS(R.string.filter_sort_top_rated),
    VISTOS(R.string.filter_sort_most_watched);
    /**
     * Looked up through AppLanguage on each read rather than stored.
     */
    val label: String get() = AppLanguage.str(labelRes)
}
