/*
 * Content type function that ignores its item and always returns null.
 */
package com.privonia.app.ui.phone

object NullContentTypeLambda2 : (Any?) -> Nothing? {

    override fun invoke(p1: Any?): Nothing? = null
}
