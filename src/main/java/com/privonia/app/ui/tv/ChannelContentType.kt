/*
 * Adapts a per-channel content-type function to a list index by looking up items[index].
 */
package com.privonia.app.ui.tv

import com.privonia.domain.model.Channel

private class ChannelContentType(
    private val contentType: (Channel) -> Any?,
    private val items: List<Channel>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
