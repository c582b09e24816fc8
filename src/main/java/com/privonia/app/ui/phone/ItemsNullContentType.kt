/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.privonia.app.ui.phone

object ItemsNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
