/*
 * Tests VodCatalog against a local portal and tops server. It covers the home sections, hero and
 * curated rows, year-by-year paging and filters, accent-insensitive search, seasons and episodes,
 * merging newly found titles, extra catalogs joining by year, and the platform tops row. start()
 * sets the language, the endpoints, a fixed Android id and the device identity before each new
 * catalog is built. section() reads the current snapshot of a section. portalIds() keeps only
 * all-digit ids, so titles from the extra catalogs are left out.
 */
package com.privonia.data.repository

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.privonia.data.R
import com.privonia.data.api.SlbApi
import com.privonia.data.seed.VodItem
import com.privonia.domain.i18n.AppLanguage
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.StandInServer
import standin.baseUrl

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class VodCatalogTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = StandInServer.start()
    private lateinit var catalog: VodCatalog

    @Before fun start() {
        AppLanguage.init(app)
        app.getSharedPreferences("xt_settings", 0).edit().putString("slb_endpoint", "${server.baseUrl}/portal")
            .putString("tops_endpoint", "${server.baseUrl}/tops?region=PE").commit()
        // A fixed id makes the stored serial predictable: it is saved in upper case, as checked
        // later.
        SlbApi.setAndroidId("a1b2c3d4e5f60718")
        SlbApi.initDeviceIdentity(app)
        catalog = VodCatalog(app)
    }

    @After fun stop() = server.stop(0)

    /**
     * first throws if no section has that title.
     */
    private suspend fun section(title: String) = catalog.observe().first().first { it.title == title }.items
    /**
     * Ids such as "pocket~k71" or "lamovie~601" hold letters, so they are dropped here.
     */
    private fun portalIds(items: List<VodItem>) = items.map { it.contentId }.filter { it.all(Char::isDigit) }

    @Test fun homeFillsSectionsHeroAndCuratedRows() = runBlocking {
        catalog.load()
        assertEquals("a1b2c3d4e5f60718".uppercase(), app.getSharedPreferences("xt_identity", 0).getString("sn", null))
        // The newest 24 films, gathered year by year (2025, 2024, then 2023).
        val films = portalIds(section("Películas"))
        // The list is sorted, so only which films are present is checked.
        assertEquals((1001..1024).map { "$it" }, films.sorted())
        assertEquals(listOf("3005", "3006", "3007", "3008"), portalIds(section("Anime")).sorted())
        // This waits up to 20 s for the ready flag, then reads the hero list.
        val hero = withTimeout(20_000) { catalog.observeHeroReady().first { it }; catalog.observeHero().first() }
        // The hero mixes films and series in this order.
        assertEquals(listOf("1001", "1002", "2004", "1003", "2005"), hero.map { it.contentId })
        // The backdrop URL comes from the portal data.
        assertEquals("http://img.example/s/1001.jpg", hero[0].backdropUrl)
        // "Netflix Movie" is left out and a row of fewer than 4 titles is dropped; titles are localized.
        val curated = withTimeout(20_000) { catalog.observeCurated().first { it.isNotEmpty() } }
        assertEquals(listOf(AppLanguage.str(R.string.data_curated_top15_movies), AppLanguage.str(R.string.data_curated_top15_series)),
            curated.map { it.title })
    }

    /**
     * loadMore adds the next page after load.
     */
    @Test fun loadMoreBringsTheSecondPageFromTheNextYears() = runBlocking {
        catalog.load()
        catalog.loadMore("Películas")
        val films = portalIds(section("Películas"))
        // The second page adds 1025 to 1030.
        assertEquals((1001..1030).map { "$it" }, films.sorted())
        // No title appears twice after the pages are merged.
        assertEquals(films.distinct(), films)
    }

    @Test fun genreAndYearFilterNarrowsTheSection() = runBlocking {
        catalog.load()
        // This narrows Películas to Acción titles from 2024.
        catalog.loadFiltered("Películas", "Acción", "2024", "")
        val films = section("Películas").filter { it.contentId.all(Char::isDigit) }
        assertEquals(listOf("1009", "1012", "1014"), films.map { it.contentId }.sorted())
        assertTrue(films.all { it.year == "2024" && "Acción" in it.tags })
        // The paging total follows the filter: 3 titles, not the full section.
        assertEquals(3, catalog.paging.value["Películas"]!!.totalSize)
    }

    @Test fun searchIgnoresAccentsAndAnEmptyQueryFindsNothing() = runBlocking {
        // 76177 is the same id that mergeNewest below uses to reach Películas. Both the accent
        // marks and the case of the query are ignored.
        val (found, total) = catalog.search(76177, "mision oceano", 1)
        assertEquals(listOf("Misión Océano"), found.map { it.name })
        assertEquals(1, total)
        // A query of only spaces returns nothing and a total of 0.
        assertEquals(emptyList<VodItem>() to 0, catalog.search(76177, " ", 1))
    }

    @Test fun seriesHasItsSeasonsAndEpisodes() = runBlocking {
        val seasons = catalog.seasons("2002")
        // Each season is listed with its id and its number.
        assertEquals(listOf("2001" to 1, "2002" to 2), seasons.map { it.contentId to it.number })
        val episodes = catalog.episodes("2002", seasons[1])
        assertEquals(listOf("200201", "200202", "200203"), episodes.map { it.contentId })
        // 42 minutes is 2,520,000 ms.
        assertEquals(42 * 60_000L, episodes[1].durationMs)
        // Episode 200203 belongs to season 2.
        assertEquals(2, catalog.episode("2002", "200203")!!.season)
        // From the last episode of season 1, the previous episode is 200102 and the next is the
        // first of season 2.
        val (previous, next) = catalog.neighbors("2001", "200103")
        assertEquals("200102" to "200201", previous!!.contentId to next!!.contentId)
        assertEquals("El Mar Interior T2", catalog.titleOf("2002"))
    }

    @Test fun newestSweptTitlesGoFirstOnlyWithoutFilters() = runBlocking {
        catalog.load()
        // updateTime decides the order: 2030 is newer than 2001.
        val fresh = VodItem("9001", "Recién llegada", year = "2025", updateTime = "2030-01-01 00:00:00")
        val old = VodItem("9002", "Antigua", year = "2025", updateTime = "2001-01-01 00:00:00")
        catalog.mergeNewest(76177, listOf(old, fresh))
        // The newest merged title goes to the front of the section.
        assertEquals("9001", portalIds(section("Películas")).first())
        // The older title is not added.
        assertTrue(section("Películas").none { it.contentId == "9002" })
        // Once a filter is set, merging no longer adds to the section.
        catalog.loadFiltered("Películas", "Drama", "", "")
        catalog.mergeNewest(76177, listOf(fresh.copy(contentId = "9003")))
        assertTrue(section("Películas").none { it.contentId == "9003" })
    }

    @Test fun extraCatalogTitlesJoinOnlyFromTheYearBeingPaged() = runBlocking {
        catalog.load()
        // Películas is paged down to 2023: LaMovie's 2023 film joins, Pocket's 2019 one waits.
        val films = withTimeout(10_000) {
            catalog.observe().first { s -> s.flatMap { it.items }.map { it.contentId }.containsAll(listOf("pocket~k71", "lamovie~601")) }
        }.first { it.title == "Películas" }.items.map { it.contentId }
        // LaMovie's 2023 film joins because the paging has reached 2023.
        assertTrue("lamovie~502" in films)
        // Pocket's 2019 film is not there yet.
        assertTrue("pocket~k90" !in films)
        catalog.loadMore("Películas")
        // The next page reaches further years, and Pocket's film joins.
        assertTrue("pocket~k90" in section("Películas").map { it.contentId })
    }

    @Test fun topsRowNeedsFiveConfirmedTitles() = runBlocking {
        // loadPlatformTops is called without load().
        catalog.loadPlatformTops()
        val rows = catalog.observeCurated().first()
        // Only the Netflix tops row qualifies, and its title is localized.
        assertEquals(listOf(AppLanguage.str(R.string.data_top_on_platform, "Netflix")), rows.map { it.title })
        // Six confirmed titles fill the row, in the order the tops list gives them.
        assertEquals((1001..1006).map { "$it" }, rows[0].items.map { it.contentId })
    }
}
