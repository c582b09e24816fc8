/*
 * Derives a content type for an index from the item stored at that position.
 */
package com.privonia.app.ui.phone

import com.privonia.data.seed.VodItem

internal class VodContentTypeAdapter(
    private val contentType: ((VodItem) -> Any?),
    private val items: List<VodItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
