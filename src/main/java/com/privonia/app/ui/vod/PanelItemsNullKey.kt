/*
 * Season key function that returns null for every season, so no explicit key.
 */
package com.privonia.app.ui.vod

import com.privonia.app.ui.common.SeasonRef

object PanelItemsNullKey : (SeasonRef) -> Nothing? {
    override fun invoke(it: SeasonRef): Nothing? = null
}
