/*
 * Checks that refreshing the Pluto guide writes its programs into the shared guide repository
 * under the Pluto channels' names. The Pluto stream repository is given the same nested chain that
 * the app builds, and the endpoint is written first.
 */
package com.privonia.data.repository

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.privonia.data.futbol.FutbolSource
import com.privonia.data.rusia.RusiaSource
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.StandInServer
import standin.baseUrl

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PlutoEpgRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = StandInServer.start()

    @After fun stop() = server.stop(0)

    @Test fun plutoGuideJoinsTheGuideUnderTheChannelNames() = runBlocking {
        app.getSharedPreferences("xt_settings", 0).edit().putString("pluto_endpoint", "${server.baseUrl}/pluto").commit()
        val chain = MundoStreamRepository(ArgentinaStreamRepository(RusiaStreamRepository(
            FutbolStreamRepository(RangerStreamRepository(app), FutbolSource()), RusiaSource())))
        val epg = EpgRepository(app)
        // refresh fills epg, so all lookups below go through the ordinary guide repository.
        PlutoEpgRepository(PlutoCatalog(app), PlutoStreamRepository(chain, app), epg).refresh()
        val now = System.currentTimeMillis()
        val news = epg.programsFor("Pluto TV Noticias", now)
        // The first program listed is the one on air now.
        assertTrue(news.first().isOnAir(now))
        // Episode titles carry a "T3 E12" style suffix. The set form ignores order.
        assertEquals(setOf("Noticias al día · T3 E12", "El informe"), news.map { it.title }.toSet())
        // Lookups by channel name ignore case.
        assertTrue(epg.hasGuide("pluto tv cine estelar"))
        // A seed channel that the guide doesn't carry gets none.
        assertEquals(emptyList<Any>(), epg.programsFor("CNN en Español Pluto", now))
    }
}
