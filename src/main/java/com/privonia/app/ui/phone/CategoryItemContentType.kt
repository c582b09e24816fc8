/*
 * Gives the content type for a list index by passing the item at that index to contentType.
 */
package com.privonia.app.ui.phone

public class CategoryItemContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<*>,
) : Function1<Int, Any?> {
    public override operator fun invoke(i: Int): Any? {
        return contentType(items.get(i));
    }
}
