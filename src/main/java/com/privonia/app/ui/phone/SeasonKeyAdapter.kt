/*
 * Maps an index to a key by applying key to the season at that index in items.
 */
package com.privonia.app.ui.phone

import com.privonia.app.ui.detail.VodSeason

internal class SeasonKeyAdapter(
    private val key: ((VodSeason) -> Any),
    private val items: List<VodSeason>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
