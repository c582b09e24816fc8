/*
 * Immutable snapshot of a column's paging position, its active filters and its year cascade.
 */
package com.privonia.data.repository

import kotlin.collections.emptyList

data class PagingState(
    val columnId: Int = 0,
    val pageNum: Int = 0,
    val totalSize: Int = -1,
    val loading: Boolean = false,
    val finished: Boolean = false,
    // filtros activos
    val tags: String = "",
    val year: String = "",
    val country: String = "",
    // combos + cascada de años
    val combos: List<Pair<String, String>> = emptyList(),
    val yearIdx: Int = -1,
    val cascadeYears: List<String> = emptyList(),
    val yearTotal: Int = -1
) {
    /**
     * A page may be requested only when none is loading and the last page has not been reached.
     */
    val hasMore get() = !finished && !loading
}
