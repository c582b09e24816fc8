/*
 * Sorts triples by the given comparator, breaking ties by the second component in descending
 * order.
 */
package com.privonia.app.ui.home

import kotlin.comparisons.compareValues

private class TripleSecondDescendingComparator<A : Comparable<A>, B : Comparable<B>>(private val comparator: Comparator<Triple<A, *, *>>) :
    Comparator<Triple<A, B, Any?>> {
    override fun compare(
        a: Triple<A, B, Any?>,
        b: Triple<A, B, Any?>
    ): Int {
        val cmp = comparator.compare(a, b)
        // Swapping b and a reverses the order, so with equal firsts a second of 5 sorts before 3.
        return if (cmp == 0) compareValues(b.second, a.second) else cmp
    }
}
