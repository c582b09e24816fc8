/*
 * Ignores its argument and returns null for every item passed.
 */
package com.privonia.app.ui.phone

object DefaultItemKeyA { operator fun invoke(item: Any?): Nothing? = null }
