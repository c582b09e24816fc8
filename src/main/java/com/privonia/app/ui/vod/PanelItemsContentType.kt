/*
 * Maps a list index to the content type the supplied function gives for that season.
 */
package com.privonia.app.ui.vod

import com.privonia.app.ui.common.SeasonRef

class PanelItemsContentType(
    private val contentType: (SeasonRef) -> Any?,
    private val items: List<SeasonRef>
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
