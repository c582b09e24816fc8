/*
 * Returns null for every item, whatever its value.
 */
package com.privonia.app.ui.tv

internal object TvUltraNullItemKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
