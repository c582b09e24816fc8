/*
 * Looks up items[index] and returns whatever key computes for that item.
 */
package com.privonia.app.ui.phone

import com.privonia.data.seed.VodItem

internal class VodKeyAdapter(
    private val key: ((VodItem) -> Any),
    private val items: List<VodItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
