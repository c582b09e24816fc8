/*
 * Maps every index of the option list to a null content type.
 */
package com.privonia.app.ui.tv

internal class TvOptionListContentType(
    private val items: List<Pair<String, String>>,
) : (Int) -> Any? {
    /**
     * Reads items[i] but returns null for every index.
     */
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
