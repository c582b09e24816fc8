/*
 * Maps a list index to whatever key returns for the channel at that index.
 */
package com.privonia.app.ui.tv

import com.privonia.domain.model.Channel

private class ChannelKey(
    private val key: (Channel) -> Any,
    private val items: List<Channel>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
