package com.privonia.app.ui.tv

import kotlin.jvm.internal.Lambda

// Looks up the item but assigns no content type.
internal class TvMundoItemContentType(
  private val items: List<Any?>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
  override fun invoke(index: Int): Any? {
    // The result is discarded, but an out-of-range index still throws here.
    items[index]
    return null
  }
}
