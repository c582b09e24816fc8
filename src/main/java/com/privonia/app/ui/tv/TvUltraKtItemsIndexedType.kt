package com.privonia.app.ui.tv

class TvUltraKtItemsIndexedType(
    internal val items: List<*>
) : (Int) -> Any? {
    /**
     * Every item shares the null content type, so compositions are reusable across items.
     */
    override fun invoke(index: Int): Any? {
        // No content type; the lookup still checks the index.
        items[index]
        return null
    }
}
