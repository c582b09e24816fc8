/*
 * Gives a null key for every index, though items[index] must still exist.
 */
package com.privonia.app.ui.vod

import com.privonia.app.ui.common.EpisodeItem

class PanelIndexedNullKey(private val items: List<EpisodeItem>) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    val s = items[index]
    return null
  }
}
