package com.privonia.data.repository

import android.util.Log
import com.privonia.data.seed.VodItem

/**
 * Carga una columna del portal con [startCascade]; si falla, lo registra y devuelve null.
 */
internal suspend fun VodCatalog.filterPortalColumn(col: Col): Pair<List<VodItem>, PagingState>? =
    runCatching { startCascade(col.id, listOf("" to ""), "", "") }
        .onFailure { Log.i("RangerStream", "filterByContent(col=${col.id}) falló: $it") }
        .getOrNull()
