/*
 * Turns a key function over (index, label) into an index-only key lookup.
 */
package com.privonia.app.ui.tv

private class SettingItemKey(
  private val key: (Int, String) -> Any,
  private val items: List<String>,
) : (Int) -> Any {
  override operator fun invoke(i: Int): Any = key(i, items[i])
}
