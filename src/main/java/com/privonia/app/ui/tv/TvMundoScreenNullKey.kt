/*
 * A key function that ignores its argument and returns null for every item.
 */
package com.privonia.app.ui.tv

private object TvMundoScreenNullKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
