/*
 * Single stateless instance, reusable wherever a one-argument function returning null is needed.
 */
package com.privonia.app.ui.tv

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

// Default content type: always null.
internal object TvRecentRowNullKey : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
    override fun invoke(ignored: Any?): Nothing? = null
}
