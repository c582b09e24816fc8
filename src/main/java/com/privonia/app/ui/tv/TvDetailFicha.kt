package com.privonia.app.ui.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Detail-list item that shows the label/value metadata [rows] through [TvFicha]. */
@Composable
internal fun LazyItemScope.TvDetailFicha(rows: List<Pair<String, String>>) {
    // Only delegates to TvFicha; the LazyItemScope receiver limits this to lazy-list item content.
    TvFicha(rows)
}
