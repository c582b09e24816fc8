package com.privonia.app.ui.tv

import kotlin.jvm.internal.Lambda

// Maps an index to the key the given key function computes for that item.
internal class TvMundoItemKey(
  private val key: (Int, Any?) -> Any,
  private val items: List<Any?>,
) : Lambda<Any>(1), Function1<Int, Any> {
  /**
   * An index outside items throws IndexOutOfBoundsException before the key function runs.
   */
  override fun invoke(index: Int): Any = key(index, items[index])
}
