/*
 * Checks the platform index downloaded from the local server. It tests which platforms each title
 * is shown on, how a series season is matched by year, and that an unchanged index does not change
 * the version. lastTry is reset so the first ensure downloads now.
 */
package com.privonia.data.repository

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.privonia.data.seed.VodItem
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.StandInServer
import standin.baseUrl

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PlatformIndexTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = StandInServer.start()

    @After fun stop() = server.stop(0)

    @Test fun indexTellsEachTitlesPlatformsAndIsNotFetchedAgainUnchanged() = runBlocking {
        app.getSharedPreferences("xt_settings", 0).edit().putString("platforms_endpoint", "${server.baseUrl}/platforms").commit()
        // A catalog load earlier in this process may have just tried the default endpoint.
        PlatformIndex.lastTry = 0L
        PlatformIndex.ensure(app)
        fun names(item: VodItem) = PlatformIndex.platformsOf(item).map { it.name }
        // A film matches by title and year and keeps its platforms in order.
        assertEquals(listOf("Netflix", "Prime Video"), names(VodItem("1002", "La Última Frontera", year = "2025", programType = "movie")))
        // A series matches by its title without the season, from a year before the index's on.
        assertEquals(listOf("Prime Video"), names(VodItem("2002", "El Mar Interior T2", year = "2024", programType = "teleplay")))
        // Season 1 from 2021 falls before the index's year range, so it gets no platforms.
        assertEquals(emptyList<String>(), names(VodItem("2001", "El Mar Interior T1", year = "2021", programType = "teleplay")))
        val version = PlatformIndex.version.value
        // A second download returns false for an unchanged index.
        assertFalse(PlatformIndex.download(app))
        // The version flow keeps its value.
        assertEquals(version, PlatformIndex.version.value)
    }
}
