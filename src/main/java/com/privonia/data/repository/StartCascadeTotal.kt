package com.privonia.data.repository

import com.privonia.data.api.SlbApi
import kotlin.Pair

/**
 * Conteo total de la fila para una sola combinación. Con varias combinaciones no se pide total y se
 * devuelve -1; también -1 si la consulta falla.
 */
internal suspend fun startCascadeTotal(
    combos: List<Pair<String, String>>,
    columnId: Int
): Int {
    // An empty list falls through, and first() then throws inside runCatching, giving -1.
    if (combos.size > 1) return -1
    return runCatching {
        val (genre, country) = combos.first()
        // A page size of 1 is enough because only totalSize is read.
        val json = SlbApi.filterByContent(columnId, page = 1, pageSize = 1, genre = genre, country = country)
        json.optInt("totalSize", -1)
    }.getOrDefault(-1)
}
