package com.privonia.data.repository

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.privonia.data.futbol.FutbolSource
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.StandInServer
import standin.baseUrl

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LiveCategoryCatalogTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = StandInServer.start()
    private val down = StandInServer.start().also { it.stop(0) }

    @After fun stop() = server.stop(0)

    private fun futbolAt(url: String) =
        app.getSharedPreferences("xt_settings", 0).edit().putString("futbol_endpoint", "$url/futbol").commit()

    @Test fun seedsMergeAndTheFutbolRowHoldsOnlyChannelsOnAir() = runBlocking {
        futbolAt(down.baseUrl)
        val catalog = LiveCategoryCatalog(app, FutbolSource())
        catalog.load()
        val countries = catalog.observe().first()
        assertEquals(listOf(76182L, 76187L, 76188L, 76205L, 990002L, 990003L, 990004L, 990010L), countries.map { it.id })
        // MovieBox adds to the live seed's category only the channels it lacks.
        assertEquals(listOf("América TV", "Latina", "TV Perú", "Willax"), countries[1].items.map { it.name })

        // On air: seed channels that resolve (Fox Sports doesn't) and the agenda's TNT Sports, numbered after the seed.
        delay(1_000) // lets the on-air check started above (sources down) end before the sources come up
        futbolAt(server.baseUrl)
        val deadline = System.currentTimeMillis() + 60_000
        while (catalog.observe().first().size == countries.size && System.currentTimeMillis() < deadline) { catalog.load(); delay(200) }
        val futbol = catalog.observe().first().first()
        assertEquals(990001L, futbol.id)
        assertEquals(listOf("espnpremium#501", "golperu#503", "tntsports#504"), futbol.items.map { "${it.mediaCode}#${it.number}" })
        assertEquals(countries, catalog.observe().first().drop(1))
        assertEquals("futbol~tntsports", catalog.channelById("futbol~tntsports#504")?.license?.playCode)
        // A fútbol id outside the catalog is built on the fly.
        assertEquals("otro", catalog.channelById("futbol~otro")?.license?.mediaCode)

        // The next start shows the cached row at once, with the sources down.
        futbolAt(down.baseUrl)
        val restarted = LiveCategoryCatalog(app, FutbolSource())
        restarted.load()
        assertEquals(futbol, restarted.observe().first().first())
    }
}
