/*
 * A content-type function that ignores its argument and always returns null.
 */
package com.privonia.app.ui.tv

private object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
