/*
 * Maps a list index to the key the supplied function computes for that season.
 */
package com.privonia.app.ui.vod

import com.privonia.app.ui.common.SeasonRef

class PanelItemsKey(private val key: (SeasonRef) -> Any?, private val items: List<SeasonRef>) :
        (Int) -> Any? {
  override fun invoke(index: Int): Any? = key(items[index])
}
