/*
 * A content-type function that returns null for any item, null included.
 */
package com.privonia.app.ui.tv

object TvLiveNullContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
