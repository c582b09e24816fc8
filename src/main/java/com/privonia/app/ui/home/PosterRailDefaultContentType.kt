package com.privonia.app.ui.home

import com.privonia.data.seed.VodItem

/* Poster rail items have no content type. */
@Suppress("unused", "UNUSED_PARAMETER")
object PosterRailDefaultContentType : Function1<VodItem, Any?> {
    /**
     * Null means all posters share one content type.
     */
    override fun invoke(p0: VodItem): Any? {
        return null
    }
}
