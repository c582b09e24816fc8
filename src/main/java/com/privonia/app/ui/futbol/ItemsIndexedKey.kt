package com.privonia.app.ui.futbol

/** Clave estable por (índice, item). */
private class ItemsIndexedKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * Index i must be within items. The key receives both index and item.
     */
    override fun invoke(i: Int): Any = key(i, items[i])
}
