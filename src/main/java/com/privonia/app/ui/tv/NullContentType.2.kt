/*
 * Content-type function that ignores its item and always returns null.
 */
package com.privonia.app.ui.tv

private object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
