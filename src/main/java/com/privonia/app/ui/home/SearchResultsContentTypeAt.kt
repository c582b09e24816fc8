/*
 * Adapts an item-based contentType function to an index-based one by reading items[index] first.
 */
package com.privonia.app.ui.home

import com.privonia.data.seed.VodItem

private class SearchResultsContentTypeAt(
    private val contentType: (VodItem) -> Any,
    private val items: List<VodItem>,
) : (Int) -> Any {

    override operator fun invoke(index: Int): Any {
        return contentType(items[index])
    }

}
