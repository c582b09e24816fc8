/*
 * Gives every setting row a null content type after indexing items[i].
 */
package com.privonia.app.ui.tv

private class SettingItemType(private val items: List<String>) : (Int) -> Any? {
  override operator fun invoke(i: Int) = items[i].let { null }
}
