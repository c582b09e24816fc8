/*
 * Applies the key function to the item at index i, which must be in range.
 */
package com.privonia.app.ui.phone

class KeyAdapterB(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) { operator fun invoke(i: Int) = key(items[i]) }
