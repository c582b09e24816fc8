/*
 * Checks the program guide repository: downloading it, answering by channel name, and reusing its
 * disk copy in "epg.json". The download count is read from the server route's counter. A new
 * instance must reuse a fresh disk copy without downloading. Once the copy's timestamp is more
 * than 3 h old, it must fetch again.
 */
package com.privonia.data.repository

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.EpgRoutes
import standin.StandInServer
import standin.baseUrl

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EpgRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = StandInServer.start()

    @After fun stop() = server.stop(0)

    @Test fun guideIsDownloadedCachedAndAnsweredByChannelName() = runBlocking {
        app.getSharedPreferences("xt_settings", 0).edit().putString("epg_endpoint", "${server.baseUrl}/epg").commit()
        // The route counter is shared by the whole process, so its current value is kept and only
        // this test's downloads are counted.
        val served = EpgRoutes.requests.get()
        val epg = EpgRepository(app)
        // The first refresh on a new server downloads the guide.
        epg.refresh()
        val now = System.currentTimeMillis()
        // Spaces around the name are ignored; "latina" below shows that case is ignored too.
        val programs = epg.programsFor(" América TV ", now)
        assertTrue(programs.first().isOnAir(now))
        // Programs that have already ended are left out.
        assertTrue(programs.all { it.endMs > now })
        assertTrue(epg.hasGuide("latina"))
        // A channel the guide does not carry has no guide.
        assertFalse(epg.hasGuide("Willax"))

        // A fresh disk copy serves a new instance without a download; one older than 3 h is downloaded again.
        val cached = EpgRepository(app)
        // The new instance finds the fresh copy on disk.
        cached.refresh()
        // Only one download has happened so far: the first refresh.
        assertEquals(served + 1, EpgRoutes.requests.get())
        assertEquals(programs, cached.programsFor("América TV", now))
        // This sets the copy back 4 × 3,600,000 = 14,400,000 ms, past the 3 h limit.
        File(app.filesDir, "epg.json").setLastModified(now - 4 * 3_600_000L)
        cached.refresh()
        // The stale copy forces a second download.
        assertEquals(served + 2, EpgRoutes.requests.get())
    }
}
