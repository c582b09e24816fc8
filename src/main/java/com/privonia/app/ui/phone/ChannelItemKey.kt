/*
 * Gives the key for a list index by passing that item to key.
 */
package com.privonia.app.ui.phone

public class ChannelItemKey(
    private val key: Function1<Any?, Any>,
    private val items: List<*>,
) : Function1<Int, Any> {
    public override operator fun invoke(i: Int): Any {
        return key(items.get(i));
    }
}
