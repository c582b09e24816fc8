package com.privonia.data.repository

import android.util.Log
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

/**
 * Tras 10 s cuenta el total real de la columna con [exactYearTotal]; si supera el total
 * guardado en [PagingState], lo sustituye. Un fallo del conteo cuenta como 0 y no cambia nada.
 */
internal suspend fun VodCatalog.verifyExactTotal(state: PagingState, col: Col) {
    delay(10_000)
    val real = runCatching { exactYearTotal(col.id) }.getOrDefault(0)
    if (real > state.totalSize) {
        Log.i("RangerStream", "total exacto '${col.title}': $real")
        // A new map is assigned, replacing only this title's entry; other columns keep their
        // states, and the new state is a copy of the current one with only totalSize changed.
        paging.update { m ->
            val cur = m[col.title] ?: state
            if (real > cur.totalSize) m + (col.title to cur.copy(totalSize = real)) else m
        }
    }
}
