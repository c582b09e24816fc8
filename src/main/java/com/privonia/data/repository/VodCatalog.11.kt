package com.privonia.data.repository

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.privonia.data.seed.VodItem
import com.privonia.data.seed.VodSection
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.Locale
import java.util.TreeSet
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject

@Singleton
class VodCatalog @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    companion object {
        private const val TAG = "RangerStream"
    }

    /** Resultado de un escalón de la cascada de fin de catálogo por año. */
    private data class CascadeResult(
        val items: List<VodItem>,
        val yearIdx: Int,
        val pageNum: Int,
        val yearTotal: Int,
    )

    private val sections = MutableStateFlow<List<VodSection>>(emptyList())

    // Opciones desplegables del panel de filtros.
    private val options = MutableStateFlow<FilterOptions?>(null)

    // Estado de paginación por categoría, indexado por el título de su sección.
    private val paging = MutableStateFlow<Map<String, PagingState>>(emptyMap())

    // Log del contenido RAW: el JSON crudo de cada asset se imprime una sola vez
    // por contentId.
    private val loggedRaw: MutableSet<String> = TreeSet()

    // Antepone a la sección de la columna `colId` los títulos del barrido más
    // recientes que su item más antiguo (como máximo `max`), solo si la categoría
    // no tiene filtro de tags/año/país activo.
    private fun mergeNewest(colId: Int, swept: List<VodItem>, max: Int) {
        if (swept.isEmpty()) return
        // Normaliza "yyyy-MM-dd HH:mm:ss" para comparar como texto.
        fun key(s: String): String = s.replace(' ', 'T')

        val (title, state) = paging.value.entries
            .firstOrNull { it.value.columnId == colId }
            ?.let { it.key to it.value } ?: return
        if (state.tags.isNotEmpty() || state.year.isNotEmpty() || state.country.isNotEmpty()) return
        /**
         * If yearIdx is outside cascadeYears, minYear is "" and the year filter below is off.
         * Years compare as text, which orders correctly for four-digit years.
         */
        val minYear = state.cascadeYears.getOrNull(state.yearIdx) ?: ""

        val section = sections.value.firstOrNull { it.title == title } ?: return
        val known = section.items.mapTo(HashSet()) { it.contentId }
        /**
         * An empty section leaves oldest as "", so every swept item with a non-empty updateTime
         * counts as newer.
         */
        val oldest = section.items.minOfOrNull { key(it.updateTime) } ?: ""

        /**
         * The strict > drops items stamped exactly at the oldest time. Items already in the
         * section are never added twice.
         */
        val fresh = swept.asSequence()
            .filter { !known.contains(it.contentId) && key(it.updateTime) > oldest }
            .filter { minYear.isEmpty() || it.year >= minYear }
            .distinctBy { it.contentId }
            .sortedByDescending { key(it.updateTime) }
            .take(max)
            .toList()
        if (fresh.isEmpty()) return

        sections.value = sections.value.map {
            // Fresh items go in front, newest first, ahead of the existing order.
            if (it.title == title) it.copy(items = fresh + it.items) else it
        }
        Log.i(
            TAG,
            "sección '$title': +${fresh.size} recientes del barrido (" +
                fresh.take(6).joinToString(" | ") { it.name + "=" + it.updateTime.take(10) } + ")"
        )
    }

    private fun saveCountries(prefs: SharedPreferences, found: TreeSet<String>) {
        // An empty result leaves the stored list untouched.
        if (found.isEmpty()) return
        prefs.edit().putString("countries_json", JSONArray(found.toList()).toString()).apply()
        // The list is saved even when the filter options are not loaded yet.
        val current = options.value ?: return
        options.value = current.copy(countries = found.toList())
    }

    private fun adultEnabled(): Boolean =
        context.getSharedPreferences("xt_settings", 0).getBoolean("adult_enabled", false)

    fun mapAsset(a: JSONObject): VodItem? {
        val id = a.optString("contentId")
        if (id.isEmpty()) return null
        if (!adultEnabled()) {
            if (a.optString("restricted") == "1") return null
            if (a.optString("name").lowercase(Locale.ROOT).contains("adult")) return null
        }
        // Primer póster con URL no vacía.
        val posters = a.optJSONArray("posterList")
        var poster = ""
        for (i in 0 until (posters?.length() ?: 0)) {
            // The loop runs only when posters is non-null, since its range is otherwise empty.
            val url = posters!!.optJSONObject(i)?.optString("fileUrl") ?: ""
            if (url.isNotEmpty()) {
                poster = url
                break
            }
        }
        // For "2021-05-03" this gives "2021". Non-digits among the first four characters are
        // dropped, so the result can be shorter.
        val year = a.optString("releaseTime").take(4).filter { it.isDigit() }
        val name = a.optString("name")
        // A missing score (NaN) or one of zero or less gives "". 8.46 becomes "8.5", with the
        // default locale's decimal separator.
        val score = a.optDouble("score").takeIf { it > 0.0 }?.let { String.format("%.1f", it) } ?: ""
        val type = a.optString("type")
            .ifEmpty { a.optString("programType") }
            .ifEmpty { a.optString("contentType") }
        return VodItem(
            id,
            name,
            score,
            a.optString("description"),
            poster,
            null,
            a.optString("tags"),
            a.optString("actorDisplay"),
            a.optString("director"),
            a.optString("duration"),
            year,
            type,
            a.optString("updateTime"),
            a.optString("originalCountry"),
            alias = a.optString("alias"),
            programType = a.optString("programType"),
        )
    }

    internal fun parseAssets(arr: JSONArray?): List<VodItem> {
        if (arr == null) return emptyList()
        val out = ArrayList<VodItem>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // The set's add returns true only the first time an id is seen. Assets without a
            // contentId share one entry, so only the first of them is logged.
            if (loggedRaw.add(o.optString("contentId"))) {
                Log.i(TAG, "asset RAW: " + o.toString().take(3000))
            }
            mapAsset(o)?.let { out.add(it) }
        }
        return out
    }
}
