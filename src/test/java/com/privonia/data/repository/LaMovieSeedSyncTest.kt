/*
 * Checks that the LaMovie seed sync reuses its stored ETag. After the first sync, the later
 * request gets a 304 and applies nothing. The callback passed to ensure is counted to see how many
 * times a seed was applied.
 */
package com.privonia.data.repository

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.StandInServer
import standin.baseUrl

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LaMovieSeedSyncTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = StandInServer.start()

    @After fun stop() = server.stop(0)

    @Test fun unchangedSeedAnswers304ToTheStoredEtag() = runBlocking {
        app.getSharedPreferences("xt_settings", 0).edit()
            .putString("lamovie_endpoint", "${server.baseUrl}/seed/lamovie_seed.json").commit()
        var seeds = 0
        // On the first run, nothing is stored, so the seed is downloaded and applied once.
        LaMovieSeedSync.ensure(app) { seeds++ }
        assertEquals(1, seeds)
        // The applied seed can be read back through a new LaMovieCatalog.
        assertNotNull(LaMovieCatalog(app).item("lamovie~503"))
        // A day later: the TTL and the retry gap have passed, the server's seed has not changed.
        val prefs = app.getSharedPreferences("xt_lamovie", 0)
        // Removing both timestamps lets ensure fetch again right away.
        prefs.edit().remove("ts").remove("lastAttempt").commit()
        LaMovieSeedSync.ensure(app) { seeds++ }
        // The unchanged seed is answered with 304, so the callback does not run again.
        assertEquals(1, seeds)
        // The 304 still writes a new fetch time.
        assertTrue(prefs.getLong("ts", 0L) > 0L)
    }
}
