/*
 * Checks that the fútbol agenda from the local server is turned into matches. It covers which
 * matches and channels are kept, and how each field of the first match is filled. The endpoint is
 * written to "xt_settings" before FutbolSource loads, and the server is stopped in finally even
 * when an assert fails.
 */
package com.privonia.data.futbol

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.StandInServer
import standin.baseUrl

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FutbolAgendaTest {
    @Test fun agendaIsParsedIntoMatchesOfKnownSports() {
        val server = StandInServer.start()
        try {
            ApplicationProvider.getApplicationContext<Application>().getSharedPreferences("xt_settings", 0).edit()
                .putString("futbol_endpoint", "${server.baseUrl}/futbol").commit()
            // loadAllMatches is a suspend call, so it is run blocking.
            val matches = runBlocking { FutbolSource().loadAllMatches() }
            // The chess match is dropped (sport without a known duration), and so is the tarjetarojita channel.
            assertEquals(listOf("Liga 1: Alianza Lima vs Universitario", "NBA: Lakers vs Celtics"), matches.map { it.title })
            val first = matches[0]
            // The channels keep the agenda's order, each given as a name, a second value and a
            // code.
            assertEquals(listOf(MatchChannel("ESPN Premium", "", "espnpremium"), MatchChannel("TNT Sports", "", "tntsports")), first.channels)
            // The time is kept as its raw text, and the date as a year-month-day string.
            assertEquals(listOf("20:00", "futbol", "Perú", "2026-12-16"), listOf(first.timeRaw, first.sport, first.league, first.date))
            assertEquals(true, first.featured)
            // The image path is joined to the fixed AGENDA18_IMAGES base, not to the server URL.
            assertEquals("${FutbolSource.AGENDA18_IMAGES}/uploads/flag.png", first.imageUrl)
        } finally {
            server.stop(0)
        }
    }
}
