/*
 * Turns an (index, episode) key function into the index-only key lookup lazy lists use.
 */
package com.privonia.app.ui.vod

import com.privonia.app.ui.common.EpisodeItem

class PanelIndexedKey(
    private val key: (Int, EpisodeItem) -> Any?,
    private val items: List<EpisodeItem>
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = key(index, items[index])
}
