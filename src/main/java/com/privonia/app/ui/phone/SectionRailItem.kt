/*
 * Renders a VodSection as a poster rail with its own title, all its items, and no see-all action.
 */
package com.privonia.app.ui.phone

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.privonia.data.seed.VodSection

@Composable
internal fun LazyItemScope.SectionRailItem(
    rail: VodSection,
    onVodDetail: (String) -> Unit,
) {
    PhonePosterRail(title = rail.title, list = rail.items, onOpen = onVodDetail, onSeeAll = null)
}
