/*
 * Loads the Ultra, Mundo and Pluto channel catalogs from their bundled seeds, with no server and
 * no endpoint settings. It checks their group names, their id lookup, Mundo's genre map and the
 * form of the channels' media and play codes.
 */
package com.privonia.data.repository

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LiveSeedCatalogsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test fun ultraMundoAndPlutoLoadTheirGroupsAndFindChannels() = runBlocking {
        val ultra = UltraCatalog(app)
        ultra.load()
        // containsAll is used so that other groups may also be present.
        assertTrue(ultra.observe().first().map { it.name }.containsAll(listOf("Ultra · PERÚ", "Ultra · FÚTBOL PERÚ")))
        // A base id without the "#number" finds the channel.
        assertEquals("10101", ultra.channelById("ultra~10101")?.license?.mediaCode)

        val mundo = MundoCatalog(app)
        mundo.load()
        val countries = mundo.observe().first()
        // At least two countries must load from the seed.
        assertTrue(countries.size >= 2)
        // The genre map is keyed by the ids of the seed's channels.
        val ids = countries.flatMap { it.items }.map { it.toDomain().id }
        assertTrue(mundo.genres().keys.isNotEmpty() && ids.containsAll(mundo.genres().keys))
        // Mundo channels play straight from a URL.
        assertTrue(mundo.channelById(ids.first())!!.license.mediaCode.startsWith("http"))

        val pluto = PlutoCatalog(app)
        pluto.load()
        val channels = pluto.observe().first().also { assertTrue(it.size >= 2) }.flatMap { it.items }
        // Every Pluto channel has a play code starting with "pluto~" and a media code that is not
        // blank.
        assertTrue(channels.all { it.playCode.startsWith("pluto~") && it.mediaCode.isNotBlank() })
    }
}
