package com.privonia.app.ui.home

/* Category grid items have no content type. */
@Suppress("unused", "UNUSED_PARAMETER")
object CategoryGridDefaultContentType : Function1<Pair<String, Boolean>, Any?> {
    /**
     * Returning null gives every tile the same content type.
     */
    override fun invoke(p0: Pair<String, Boolean>): Any? {
        return null
    }
}
