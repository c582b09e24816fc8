/*
 * Maps a list or grid index to the key of items[index] by calling key.
 */
package com.privonia.app.ui.home

import com.privonia.data.seed.VodItem

private class SearchResultsKeyAt(
    private val key: (VodItem) -> Any,
    private val items: List<VodItem>,
) : (Int) -> Any {

    override operator fun invoke(index: Int): Any {
        return key(items[index])
    }

}
