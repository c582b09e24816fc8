/*
 * Turns a season index into a content type by applying contentType to items[index], so an index
 * outside items fails.
 */
package com.privonia.app.ui.phone

import com.privonia.app.ui.detail.VodSeason

internal class SeasonContentTypeAdapter(
    private val contentType: ((VodSeason) -> Any?),
    private val items: List<VodSeason>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
