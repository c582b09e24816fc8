/*
 * Drives the casting controller end to end against local HTTP servers. One server answers as a
 * DLNA renderer and records the actions it receives, another serves the HLS and TS media the relay
 * fetches, and a scripted device answers the cast protocol. Each test builds a DlnaCast over a
 * FakePlayer, starts a cast, then checks what the TV side saw and what the player got back on
 * end(). The settings written in setUp come first, since they set the relay's advertised host and
 * the remembered renderer locations.
 */
package com.privonia.app.cast

import android.app.Notification
import android.content.pm.ApplicationInfo
import androidx.test.core.app.ApplicationProvider
import com.privonia.app.R
import com.privonia.domain.i18n.AppLanguage
import com.privonia.domain.model.StreamInfo
import com.privonia.domain.port.PlayerProgress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.CastDeviceStandIn
import standin.DlnaRendererRoutes
import standin.StandInServer
import standin.baseUrl

@RunWith(RobolectricTestRunner::class)
@Config(application = CastTestApp::class)
class DlnaCastTest {
    private val app = ApplicationProvider.getApplicationContext<CastTestApp>()
    /**
     * A new server starts for each test, because JUnit makes a fresh instance per test method;
     * tearDown stops it.
     */
    private val server = StandInServer.start()
    private val origin = TsFixture.origin()
    private val location = "${server.baseUrl}/dmr/description.xml"
    private val tv = CastDevice("Sala & TV", "${server.baseUrl}/dmr/control/AVTransport", "${server.baseUrl}/dmr/control/RenderingControl")

    @Before fun setUp() {
        AppLanguage.init(app)
        // Clears the actions, URI and transport state recorded by an earlier test.
        DlnaRendererRoutes.reset()
        // a debug build, so that the relay is advertised on loopback (relay_host)
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        // Two remembered locations: the real description and none.xml, which must not yield a
        // device.
        app.getSharedPreferences("xt_settings", 0).edit().putString("relay_host", "127.0.0.1")
            .putStringSet("dlna_locations", setOf(location, "${server.baseUrl}/dmr/none.xml")).commit()
    }

    @After fun tearDown() { server.stop(0); origin.stop(0) }

    @Test fun rendererIsFoundFromARememberedLocation() {
        val cast = DlnaCast(app, FakePlayer())
        // mapNotNull drops locations that describe() cannot turn into a device, so only tv
        // remains.
        val found = cast.knownLocations().mapNotNull { cast.describe(it) }
        assertEquals(listOf(tv), found)
    }

    @Test fun castingPlaysTheRelayOnTheTvWhichFollowsTheControlsAndGivesBackItsPosition() {
        val vod = "http://127.0.0.1:${origin.address.port}/vod/index.m3u8"
        val player = FakePlayer(StreamInfo("c1", vod, emptyMap()), 8000).apply { progress.value = PlayerProgress(3000, 8000) }
        val cast = DlnaCast(app, player)
        // start() returns null on success and an error message otherwise, as the failure test
        // shows.
        assertNull(io { cast.start(tv, "Film") })
        val dmr = DlnaRendererRoutes.state
        assertEquals(listOf("Stop", "SetAVTransportURI", "Play"), dmr.actions)
        assertTrue(dmr.uri, dmr.uri.matches(Regex("http://127\\.0\\.0\\.1:\\d+/h/[0-9a-f]+\\.ts")))
        assertTrue(dmr.metadata.contains("<dc:title>Film</dc:title>"))
        assertEquals("PLAYING", dmr.transport)
        assertEquals(tv, cast.castingTo.value)
        assertTrue(player.handedOff)
        // the relay sends from the start of the segment holding 3 s
        assertEquals(2000, cast.castStartMs)
        // The first fixture segment is skipped, so the renderer receives at least the bytes of
        // every later segment.
        waitFor { dmr.received >= TsFixture.segments.drop(1).sumOf { it.size } }
        waitFor { cast.tvElapsedMs >= 1000 }

        val remote = player.target!!
        remote.pause(); waitFor { dmr.transport == "PAUSED_PLAYBACK" }
        remote.resume(); waitFor { dmr.transport == "PLAYING" }
        // 0.427 must arrive as volume 42, so the fraction is scaled to 0–100 and truncated;
        // rounding would give 43.
        remote.setVolume(0.427f); waitFor { dmr.volume == 42 }
        // A seek sets the URI again from the new point, so a second SetAVTransportURI followed by
        // PLAYING marks it finished.
        remote.seekTo(6000); waitFor { dmr.actions.count { it == "SetAVTransportURI" } == 2 && dmr.transport == "PLAYING" }
        assertEquals(6000, cast.castStartMs)

        Thread.sleep(1100)
        cast.end()
        waitFor { player.takenBackAt >= 0 }
        // The position handed back is 6000 from the seek plus the TV's elapsed time, which is at
        // least 1100 ms here; the test accepts values up to the 8000 ms duration.
        assertTrue(player.takenBackAt in 7000..8000)
        assertEquals("STOPPED", dmr.transport)
        assertNull(cast.castingTo.value)
    }

    @Test fun castDeviceIsIdentifiedLoadsTheSegmentedRelayAndFollowsTheControls() = CastDeviceStandIn().use { tv ->
        assertEquals("Salón" to true, CastV2.infoOf("127.0.0.1"))
        val player = FakePlayer(StreamInfo("c1", "http://127.0.0.1:${origin.address.port}/vod/index.m3u8", emptyMap()), 8000)
        val cast = DlnaCast(app, player)
        // A device with a castHost and an empty renderer URL goes through the cast protocol, which
        // loads the segmented relay playlist under /c/.
        assertNull(io { cast.start(CastDevice("Salón (Chromecast)", "", castHost = "127.0.0.1"), "Film") })
        assertTrue(tv.loaded!!.matches(Regex("http://127\\.0\\.0\\.1:\\d+/c/[0-9a-f]+/index\\.m3u8")))
        assertEquals("PLAYING", tv.playerState)
        val remote = player.target!!
        remote.pause(); waitFor { tv.playerState == "PAUSED" }
        remote.resume(); waitFor { tv.playerState == "PLAYING" }
        // The cast device gets the volume as the fraction itself, unlike the renderer's 0–100
        // scale.
        remote.setVolume(0.25f); waitFor { tv.volume == 0.25 }
        waitFor { cast.tvElapsedMs >= 1000 }
        cast.end()
        waitFor { player.takenBackAt >= 0 }
        assertTrue(player.takenBackAt >= 1000)
        waitFor { tv.appId == null }
    }

    @Test fun castingFailuresGiveTheirMessageAndResumeLocally() {
        val player = FakePlayer()
        val cast = DlnaCast(app, player)
        assertEquals(AppLanguage.str(R.string.cast_open_first), io { cast.start(tv, "x") })
        player.stream = StreamInfo("c1", "http://tv.example/live/1.ts", emptyMap())
        // A source on a remote host is refused with its own message, and local playback is not
        // paused.
        assertEquals(AppLanguage.str(R.string.cast_channel_unsupported), io { cast.start(tv, "x") })
        assertFalse(player.paused)
        player.stream = StreamInfo("c1", "http://127.0.0.1:${origin.address.port}/live.ts", emptyMap())
        // The control URL under /dmr/gone answers 404; the error names the failing action and its
        // HTTP status.
        val err = io { cast.start(CastDevice("Old TV", "${server.baseUrl}/dmr/gone"), "x") }
        assertEquals(AppLanguage.str(R.string.cast_tv_rejected_fmt, "SetAVTransportURI HTTP 404"), err)
        assertFalse(player.paused)
        assertNull(cast.castingTo.value)
    }

    @Test fun castServiceRunsInTheForegroundWithItsNotification() {
        CastService.start(app, "Sala & TV")
        val intent = shadowOf(app).nextStartedService
        // The service is built from the intent that CastService.start queued, then given a start
        // command so that it posts its foreground notification.
        val service = Robolectric.buildService(CastService::class.java, intent).create().startCommand(0, 1).get()
        val n = shadowOf(service).lastForegroundNotification
        assertEquals(AppLanguage.str(R.string.cast_notif_title_fmt, "Sala & TV"), n.extras.getString(Notification.EXTRA_TITLE))
        assertFalse(shadowOf(service).isForegroundStopped)
        // its action "Stop casting" goes back to the service, which ends the cast and stops
        val stop = shadowOf(n.actions.single().actionIntent).savedIntent
        service.onStartCommand(stop, 0, 2)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
