package com.privonia.data.repository

import android.util.Log
import com.privonia.data.api.SlbApi
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withTimeoutOrNull

@Singleton
class VodCatalog {
    private val hero = MutableStateFlow<List<BannerItem>>(emptyList())

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    suspend fun loadHero() {
        try {
            // Caps both sources at 30 s in total; on timeout hero keeps its previous value.
            withTimeoutOrNull(30_000) {
                // ── LaMovie primero; si entrega banners, SLB no se consulta ──
                try {
                    val movies = LaMovieStreamRepository.hero(10)
                    if (movies.isNotEmpty()) {
                        hero.value = movies.map { m ->
                            val contentId = "lamovie~${m.id}"
                            val item = getLamovieCatalog().item(contentId)
                            BannerItem(
                                contentId = contentId,
                                name = item?.name ?: m.title,
                                alias = item?.alias ?: m.originalTitle,
                                year = item?.year ?: m.year,
                                score = item?.score ?: m.rating,
                                tags = item?.tags ?: "",
                                description = item?.description ?: m.overview,
                                backdropUrl = m.backdrop.ifEmpty { item?.backdropUrl ?: "" },
                                contentType = item?.contentType ?: "movie",
                            )
                        }
                        Log.i("RangerStream", "hero LaMovie: ${hero.value.size} banners")
                        // A non-empty LaMovie result ends the load here, so SLB is never queried.
                        return@withTimeoutOrNull
                    }
                } catch (t: Throwable) {
                    Log.i("RangerStream", "hero LaMovie falló: $t")
                }

                // ── SLB como respaldo (best-effort, no detiene el hero) ──
                try {
                    // Builds group ids masnew_featured01 through masnew_featured08.
                    val gids = (1..8).map { "masnew_featured%02d".format(it) }
                    val data = SlbApi.getRecommends(gids)
                    val recommendList = data.optJSONArray("recommendList") ?: return@withTimeoutOrNull
                    val rawIds = mutableListOf<String>()
                    for (i in 0 until recommendList.length()) {
                        val row = recommendList.optJSONObject(i) ?: continue
                        val cl = row.optJSONArray("contentList") ?: continue
                        for (j in 0 until cl.length()) {
                            val obj = cl.optJSONObject(j) ?: continue
                            obj.optString("contentId")?.takeIf { it.isNotBlank() }?.let { rawIds.add(it) }
                        }
                    }
                    // No ids leaves hero unchanged instead of clearing it.
                    if (rawIds.isEmpty()) return@withTimeoutOrNull
                    // Fetches all banners in parallel and keeps the order of rawIds; failed
                    // lookups return null and are dropped.
                    val banners = coroutineScope {
                        rawIds.map { id ->
                            async { bannerOf(id) }
                        }.mapNotNull { it.await() }
                    }
                    // May set an empty list when every lookup failed.
                    hero.value = banners
                    Log.i("RangerStream", "hero: ${hero.value.size} banners reales: ${hero.value.joinToString { it.name }}")
                } catch (t: Throwable) {
                    Log.i("RangerStream", "loadHero falló: $t")
                }
            }
        } finally {
            // Runs on every exit (success, early return, timeout or exception), so heroReady
            // always turns true and the cache is saved even when hero was left unchanged.
            heroReady.value = true
            // Guarda cache después del hero
            saveHomeCache()
        }
    }

    /** Arma un banner a partir de los datos SLB del contenido; null si falla o no hay assetData. */
    internal suspend fun bannerOf(id: String): BannerItem? = try {
        val data = SlbApi.getItemData(id, "2")
        val asset = data.optJSONObject("assetData")
        if (asset == null) {
            null
        } else {
            var stage = ""
            var poster = ""
            val posters = asset.optJSONArray("posterList")
            for (i in 0 until (posters?.length() ?: 0)) {
                val o = posters!!.optJSONObject(i) ?: continue
                val url = o.optString("fileUrl") ?: ""
                if (url.isEmpty()) continue
                if (o.optString("fileType") == "stage" && stage.isEmpty()) stage = url
                if (o.optString("fileType") == "poster" && poster.isEmpty()) poster = url
            }
            // A missing score gives NaN, which fails > 0 and yields ""; 7.46 becomes "7.5".
            val score = asset.optDouble("score").let { if (it > 0) "%.1f".format(it) else "" }
            BannerItem(
                contentId = id,
                name = asset.optString("name"),
                alias = asset.optString("alias"),
                year = asset.optString("releaseTime").take(4).filter { it.isDigit() },
                score = score,
                tags = asset.optString("tags"),
                description = asset.optString("description"),
                backdropUrl = if (stage.isEmpty()) poster else stage,
                contentType = asset.optString("programType").ifEmpty { asset.optString("contentType") },
            )
        }
    } catch (_: Throwable) {
        null
    }
    internal val heroReady = MutableStateFlow(false)

}
