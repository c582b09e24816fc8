/*
 * Checks the adult catalog built on top of the VOD catalog: its category list, its paging, and how
 * the adult setting hides titles. Each test first points the portal endpoint at the local server
 * and sets up the device identity. The "adult_enabled" switch is then written before any call,
 * because the catalog reads it from "xt_settings".
 */
package com.privonia.data.repository

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.privonia.data.api.SlbApi
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.StandInServer
import standin.baseUrl

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AdultCatalogTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = StandInServer.start()
    /**
     * The adult catalog takes its data through a plain VodCatalog.
     */
    private val adult = AdultCatalog(VodCatalog(app))

    @Before fun start() {
        app.getSharedPreferences("xt_settings", 0).edit().putString("slb_endpoint", "${server.baseUrl}/portal").commit()
        // The device identity is set up after the endpoint is written, before any portal call.
        SlbApi.initDeviceIdentity(app)
    }

    @After fun stop() = server.stop(0)

    /**
     * commit writes at once, so the setting is in place for the next call.
     */
    private fun adultEnabled(on: Boolean) = app.getSharedPreferences("xt_settings", 0).edit().putBoolean("adult_enabled", on).commit()

    @Test fun categoriesAndTheirPages() = runBlocking {
        adultEnabled(true)
        assertEquals(listOf(76301 to "Clásicos", 76302 to "Estrenos"), adult.categories().map { it.id to it.name })
        // Three titles at two per page leave one title for page 2.
        val (items, total) = adult.page(76301, 2, 2)
        assertEquals(listOf("Título restringido 1"), items.map { it.name })
        // The total counts the whole category, not just this page.
        assertEquals(3, total)
    }

    @Test fun restrictedTitlesStayHiddenWhileAdultIsOff() = runBlocking {
        adultEnabled(false)
        // With adult off, no titles come back, but the total still reports the 3 the portal holds.
        assertEquals(emptyList<String>() to 3, adult.page(76301, 1, 20).let { (items, total) -> items.map { it.name } to total })
    }
}
