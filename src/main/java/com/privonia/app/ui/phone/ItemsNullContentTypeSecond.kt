/*
 * Returns null as the content type for any item, including null items.
 */
package com.privonia.app.ui.phone

object ItemsNullContentTypeSecond : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
