package com.privonia.app.ui.tv

/** Default lazy-list key: no key for any item. */
internal object NullKey : (Any?) -> Nothing? { override fun invoke(item: Any?): Nothing? = null }
