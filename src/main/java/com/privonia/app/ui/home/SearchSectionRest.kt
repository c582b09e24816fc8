package com.privonia.app.ui.home

import com.privonia.data.seed.VodItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/** Baja las páginas 2..lastPage de la búsqueda en paralelo, acotado por SEARCH_GATE; una página que falla aporta una lista vacía. */
internal suspend fun CoroutineScope.searchSectionRest(
    lastPage: Int, model: HomeViewModel, colId: Int, query: String,
): List<List<VodItem>> = (2..lastPage).map { page ->
    async {
        // Acquire stays outside try so release runs only after a permit was taken; a lastPage
        // below 2 yields no requests.
        SEARCH_GATE.acquire()
        try { model.vodCatalog.search(colId, query, page, SEARCH_PAGE_SIZE).first }
        catch (e: Throwable) { emptyList() }
        finally { SEARCH_GATE.release() }
    }
}.awaitAll()
