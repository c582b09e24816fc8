/*
 * Fetches the child categories of the fixed ROOT column once and keeps them in memory, and fetches
 * pages of assets per category, turning each asset into a VodItem through VodCatalog. Both network
 * calls run inside retryIO, so a failing call waits up to 30 s in all before its last exception is
 * rethrown.
 */
package com.privonia.data.repository

import android.util.Log
import com.privonia.data.api.SlbApi
import com.privonia.data.seed.VodItem
import kotlinx.coroutines.delay
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Catálogo de contenido para adultos.
 */
@Singleton
class AdultCatalog @Inject constructor(
    private val vodCatalog: VodCatalog,
) {
    data class AdultCategory(val id: Int, val name: String, val alias: String)

    /**
     * Volatile but not locked: two concurrent first calls may both fetch, and the later write
     * wins.
     */
    @Volatile private var cached: List<AdultCategory>? = null

    suspend fun categories(): List<AdultCategory> {
        cached?.let { return it }
        val json = retryIO { SlbApi.getColumnContents(ROOT, pageSize = 200) }
        val rc = json.optString("returnCode")
        Log.i("RangerStream", "adultos categorías: returnCode=$rc keys=${json.keys().asSequence().toList()}")
        // Returns before caching, so a response without the array is fetched again on the next
        // call.
        val arr = json.optJSONArray("childColumnList") ?: return emptyList()
        val list = (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            // Entries whose id is missing or 0 are dropped.
            val id = o.optInt("id").takeIf { it != 0 } ?: return@mapNotNull null
            AdultCategory(id, o.optString("name"), o.optString("alias"))
        }
        cached = list
        return list
    }

    suspend fun page(categoryId: Int, pageNum: Int, pageSize: Int = 20): Pair<List<VodItem>, Int> {
        val json = retryIO { SlbApi.getShelveData(categoryId, pageNum, pageSize) }
        val items = json.optJSONArray("assetList")?.let { arr ->
            (0 until arr.length()).mapNotNull {
                vodCatalog.mapAsset(arr.optJSONObject(it) ?: return@mapNotNull null)
            }
        } ?: emptyList()
        // -1 means the response carried no total.
        return Pair(items, json.optInt("assetListTotalSize", -1))
    }

    companion object {
        const val ROOT = 76300

        // Hasta 3 intentos; tras cada fallo espera intento * 5 s.
        private suspend fun <T> retryIO(block: suspend () -> T): T {
            var last: Exception? = null
            for (attempt in 1..3) {
                try { return block() } catch (e: Exception) {
                    last = e
                    // Waits 5, 10, then 15 s; the wait also follows the third failure, before the
                    // throw.
                    delay(attempt * 5000L)
                }
            }
            throw last!!
        }
    }
}
