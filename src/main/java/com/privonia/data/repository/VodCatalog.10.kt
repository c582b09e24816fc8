package com.privonia.data.repository

import android.content.Context
import android.util.Log
import com.privonia.data.api.SlbApi
import com.privonia.data.seed.VodItem
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import org.json.JSONObject

/**
 * Datastore del catálogo VOD (una sola instancia).
 */
@Singleton
class VodCatalog @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    /** Cache del barrido: todo el catálogo de una columna. */
    private val sweptByCol = ConcurrentHashMap<Int, List<VodItem>>()
    /** Columnas con barrido en curso (no barrer la misma dos veces a la vez). */
    private val sweepingCols = ConcurrentHashMap.newKeySet<Int>()


    private var countriesSweeping = false

    /**
     * Descubre los países disponibles: parte de la caché local y los acumula
     * barriendo las columnas del catálogo.
     */
    suspend fun discoverCountries() {
        // Acumula CON la caché previa; no se sobrescribe.
        val prefs = context.getSharedPreferences("xt_settings", Context.MODE_PRIVATE)
        // TreeSet keeps the countries unique and sorted, so the saved list has a stable order.
        val acc = java.util.TreeSet<String>()
        prefs.getString("countries_json", null)?.let { body ->
            runCatching {
                val arr = org.json.JSONArray(body)
                for (i in 0 until arr.length()) acc.add(arr.getString(i))
            }
        }
        // A second call during a sweep only reads the cache and returns without saving.
        if (countriesSweeping) return
        countriesSweeping = true
        try {
            // Se recorren TODAS las columnas POR ORDEN, no en paralelo.
            listOf(76176, 76177, 76178, 76783, 76180).forEach { colId ->
                // Acumula los países de cada asset crudo visto en el barrido.
                val swept = sweepColumn(colId) { a ->
                    a.optString("originalCountry").orEmpty().split(",")
                        .map { it.trim() }.filter { it.isNotBlank() }.forEach { acc.add(it) }
                }
                // Save after every column so countries already found are kept if a later column
                // fails or the call is cancelled.
                saveCountries(prefs, acc)
                // Mezcla lo más nuevo de la columna recién barrida.
                mergeNewest(colId, swept, 48)
            }
        } finally { countriesSweeping = false }

        // Guarda los países acumulados (caché previa + lo visto barriendo).
        saveCountries(prefs, acc)

        Log.i("RangerStream", "países descubiertos: ${acc.size} → ${acc.joinToString()}")
    }

    /**
     * Barre todas las páginas de una columna, pasando cada asset crudo a
     * [onRaw], y cachea el resultado sin duplicados.
     */
    private suspend fun sweepColumn(
        colId: Int,
        onRaw: (JSONObject) -> Unit = {},
    ): List<VodItem> {
        // If this column is already being swept, return its last cached result, which is empty
        // before any sweep has finished, rather than waiting.
        if (!sweepingCols.add(colId)) return sweptByCol[colId].orEmpty()
        return try {
            // Tope de 6000 ítems por columna (pageSize × páginas): con poca
            // memoria se lee de a 200, si no de a 500.
            val pageSize = if (lowMemory) 200 else 500
            // For example, 6000 / 500 = 12 pages, or 6000 / 200 = 30 with low memory.
            val maxPages = 6000 / pageSize
            Log.i("RangerStream", "barrido col=$colId: pageSize=$pageSize maxPages=$maxPages lowMemory=$lowMemory")
            val acc = ArrayList<VodItem>()
            var p = 1
            while (p <= maxPages) {
                // Mientras haya una búsqueda en curso, esperar (con tope de
                // 30 s para que nunca se cuelgue).
                val nowBusy = searchBusy()
                if (nowBusy) {
                    val t0 = System.currentTimeMillis()
                    while (searchBusy() && System.currentTimeMillis() - t0 < 30_000) kotlinx.coroutines.delay(500)
                    // Registrar cuánto se esperó a que terminara la búsqueda.
                    Log.i("RangerStream", "barrido col=$colId p=$p: esperó ${System.currentTimeMillis() - t0} ms a que termine la búsqueda")
                }
                val page = runCatching {
                    val json = SlbApi.filterByContent(colId, page = p, pageSize = pageSize)
                    val arr = json.optJSONArray("assetList")
                    if (arr != null) {
                        for (i in 0 until arr.length()) {
                            // Assets that mapAsset rejects are left out of the list, but onRaw
                            // below still sees them.
                            arr.optJSONObject(i)?.let { mapAsset(it)?.let(acc::add) }
                            arr.optJSONObject(i)?.let(onRaw)
                        }
                        // An empty page marks the end. After p++ below, p is maxPages + 2, so the
                        // loop exits.
                        if (arr.length() == 0) p = maxPages + 1
                    }
                }
                // Any failure, network or parsing, ends the sweep. Items already gathered, even
                // from part of the failed page, are still cached.
                if (page.isFailure) p = maxPages + 1
                p++
                kotlinx.coroutines.delay(250)
            }
            // Pages can repeat items, so only the first item for each contentId is kept.
            val swept = acc.distinctBy { it.contentId }
            sweptByCol[colId] = swept
            swept
        } finally { sweepingCols.remove(colId) }
    }
}
