/*
 * Invokes loadPocket inside runCatching, so any failure is caught and discarded.
 */
package com.privonia.data.repository

fun VodCatalog.loadPocketQuietly() {
    runCatching { loadPocket() }
}
