package com.privonia.app.ui.futbol

private class ItemsIndexedNull(private val items: List<Any>) : (Int) -> Any? {
    /**
     * Reading items[i] keeps the bounds check, so an out-of-range i throws.
     */
    override fun invoke(i: Int): Any? {
        items[i] // accede al item; el tipo de contenido es siempre null
        return null
    }
}
