/*
 * Orders triples by their first component alone, ignoring the other two.
 */
package com.privonia.app.ui.home

import kotlin.comparisons.compareValues

private class TripleFirstComparator<A : Comparable<A>> : Comparator<Triple<A, *, *>> {
    override fun compare(
        a: Triple<A, *, *>,
        b: Triple<A, *, *>
    ): Int {
        // Equal first values yield 0, leaving ties to the caller.
        return compareValues(a.first, b.first)
    }
}
