/*
 * Applies the content-type function to the item found at index i.
 */
package com.privonia.app.ui.phone

class ContentTypeAdapterB(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) { operator fun invoke(i: Int) = contentType(items[i]) }
