package com.privonia.app.ui.home

import android.util.Log
import kotlin.coroutines.cancellation.CancellationException
import com.privonia.data.seed.VodItem

/** One alternative search; returns the hits (null on failure). */
internal suspend fun searchAlt(model: HomeViewModel, colId: Int, q: String): Pair<List<VodItem>, Int>? {
    // Any thrown exception other than cancellation becomes null rather than propagating to the
    // caller.
    val r = runCatching { model.vodCatalog.search(colId, q, 1, SEARCH_PAGE_SIZE) }
    r.exceptionOrNull()?.let { if (it is CancellationException) throw it }
    if (r.isSuccess) Log.i("RangerStream", "search alt '$q' col=$colId -> ${r.getOrThrow().first.size}")
    return r.getOrNull()
}
