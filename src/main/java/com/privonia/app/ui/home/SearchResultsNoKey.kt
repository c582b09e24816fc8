/*
 * A single stateless function that returns null for every argument it gets.
 */
package com.privonia.app.ui.home

private object SearchResultsNoKey : (Any) -> Nothing? {

    override operator fun invoke(it: Any): Nothing? = null

}
