/*
 * Returns null for any group index, after items[index] checks the index is in range.
 */
package com.privonia.app.ui.tv

import com.privonia.app.ui.common.ChannelGroup

private class ChannelGroupContentType(
    private val items: List<ChannelGroup>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
