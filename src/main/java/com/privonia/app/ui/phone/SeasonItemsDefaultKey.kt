/*
 * Key function that yields null for every item it receives.
 */
package com.privonia.app.ui.phone

internal object SeasonItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
