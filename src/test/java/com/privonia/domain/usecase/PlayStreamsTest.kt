package com.privonia.domain.usecase

import android.app.Application
import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.Surface
import androidx.test.core.app.ApplicationProvider
import com.privonia.app.pointAtStandIns
import com.privonia.data.api.SlbApi
import com.privonia.data.futbol.FutbolSource
import com.privonia.data.repository.ArgentinaStreamRepository
import com.privonia.data.repository.ExternalSubs
import com.privonia.data.repository.FilmAppStreamRepository
import com.privonia.data.repository.FutbolStreamRepository
import com.privonia.data.repository.LaMovieStreamRepository
import com.privonia.data.repository.MundoStreamRepository
import com.privonia.data.repository.PlutoStreamRepository
import com.privonia.data.repository.PocketStreamRepository
import com.privonia.data.repository.RangerStreamRepository
import com.privonia.data.repository.RusiaStreamRepository
import com.privonia.data.repository.UltraStreamRepository
import com.privonia.data.repository.VodCatalog
import com.privonia.data.rusia.RusiaSource
import com.privonia.data.session.RangerNative
import com.privonia.domain.i18n.AppLanguage
import com.privonia.domain.model.Channel
import com.privonia.domain.model.StreamInfo
import com.privonia.domain.model.StreamLicense
import com.privonia.domain.model.VodPlayRequest
import com.privonia.player.ExoPlayerEngine
import com.privonia.player.R
import com.sun.net.httpserver.HttpServer
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import standin.DeviceDecoders
import standin.StandInServer
import standin.baseUrl

/** Live channels and titles played through PlayChannel / PlayVod: the app's chain of stream sources
 *  against the stand-in server, and ExoPlayerEngine on its test stream. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PlayStreamsTest {
    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var server: HttpServer
    private lateinit var base: String
    private lateinit var engine: ExoPlayerEngine
    private lateinit var chain: PocketStreamRepository
    /**
     * A Surface over a SurfaceTexture gives the engine a render target without a view.
     */
    private val surface = Surface(SurfaceTexture(0))

    @Before fun setUp() {
        server = StandInServer.start()
        base = server.baseUrl
        DeviceDecoders.register()
        AppLanguage.init(ctx)
        // Uses base, so it runs only after the server has started.
        pointAtStandIns(ctx, base)
        SlbApi.initDeviceIdentity(ctx)
        // The surface is attached before anything plays.
        engine = ExoPlayerEngine(ctx).also { it.setSurface(surface) }
        val ranger = FutbolStreamRepository(RangerStreamRepository(ctx), FutbolSource())
        // Each constructor takes the next repository as its first argument, so Pocket is outermost
        // and the futbol repository innermost.
        chain = PocketStreamRepository(LaMovieStreamRepository(UltraStreamRepository(PlutoStreamRepository(
            MundoStreamRepository(ArgentinaStreamRepository(RusiaStreamRepository(ranger, RusiaSource()))), ctx))))
    }

    @After fun tearDown() {
        engine.release()
        // Runs whatever release posted to the main looper before the surface and server are
        // released.
        shadowOf(Looper.getMainLooper()).idle()
        surface.release()
        server.stop(0)
    }

    /** Moves the main looper's clock in small steps, with real sleeps for the player's threads. */
    private fun idleUntil(timeoutMs: Long = 20_000, stepMs: Long = 10, cond: () -> Boolean): Boolean {
        // The deadline is in real time: each round moves the looper 10 ms, checks cond, then
        // sleeps 3 ms, returning false after 20 s by default so the caller's assert fails.
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            // Runs the main-looper tasks that fall due within the next stepMs of looper time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
            if (cond()) return true
            // A real sleep lets the player's own threads make progress between rounds.
            Thread.sleep(3)
        }
        return false
    }

    private fun channel(playCode: String, mediaCode: String) =
        Channel("$playCode#1", 1, playCode, license = StreamLicense(playCode, mediaCode, "t", 0))

    private fun playLive(playCode: String, mediaCode: String): StreamInfo {
        // PlayChannel suspends, so runBlocking waits for the resolved StreamInfo before the player
        // is idled.
        val stream = runBlocking { PlayChannel(chain, engine)(channel(playCode, mediaCode)) }
        assertTrue("video ready for $playCode", idleUntil { engine.videoReady.value })
        return stream
    }

    /**
     * Counts messages of the "RangerStream" tag that start with the text, from the logs
     * Robolectric captures.
     */
    private fun logged(text: String) = ShadowLog.getLogsForTag("RangerStream").count { it.msg.startsWith(text) }

    @Test fun seedUrlChannelPlaysItsOwnUrl() {
        // An "arg~" code whose media code is a URL plays that URL as is, with no headers.
        val stream = playLive("arg~canal7", "$base/hls/index.m3u8")
        assertEquals("$base/hls/index.m3u8", stream.playlistUrl)
        assertEquals(emptyMap<String, String>(), stream.headers)
        // The first frame is logged exactly once.
        assertTrue(idleUntil { logged("primer frame OK") == 1 })
    }

    @Test fun plutoChannelOpensASessionAndPlaysTheStitcherWithItsToken() {
        val stream = playLive("pluto~5dcde437229eff00091b6c30", "5dcde437229eff00091b6c30")
        // The message shows the actual URL if the prefix check fails.
        assertTrue(stream.playlistUrl, stream.playlistUrl.startsWith("$base/pluto/v2/stitch/hls/channel/5dcde437229eff00091b6c30/master.m3u8?sid="))
        assertTrue(stream.headers["Authorization"]!!.startsWith("Bearer "))
    }

    @Test fun ultraChannelFollowsThePanelRedirect() {
        val stream = playLive("ultra~10101", "10101")
        assertEquals("$base/hls/index.m3u8", stream.playlistUrl)
        assertEquals(emptyList<String>(), stream.stitchUrls)
        assertEquals("okhttp/3.12.12", stream.headers["User-Agent"])
    }

    @Test fun futbolChannelIsResolvedByTheFirstResolverThatKnowsIt() {
        // la18 doesn't know tntsports (streamtp does); only tvf90 knows golperu; nobody knows "nadie".
        assertEquals("$base/hls/index.m3u8", playLive("futbol~tntsports", "tntsports").playlistUrl)
        // Direct FutbolSource calls, outside the player; a code no resolver knows gives null.
        assertEquals("$base/hls/index.m3u8", runBlocking { FutbolSource().resolveStream("golperu") })
        assertEquals(null, runBlocking { FutbolSource().resolveStream("nadie") })
    }

    @Test fun rusiaChannelCarriesTheSourceHeaders() {
        val stream = playLive("rusia~perviy", "perviy")
        assertEquals("$base/hls/index.m3u8", stream.playlistUrl)
        // The headers equal those RusiaSource.playbackHeaders returns.
        assertEquals(RusiaSource.playbackHeaders(), stream.headers)
    }

    @Test fun rangerChannelPlaysThroughTheNativeEngineAndStopsThePreviousProgram() {
        val stream = playLive("pe_america_720p", "lic-america")
        // The "_720p" of the play code is absent from the path: pe_america_720p plays
        // /ranger/live/pe_america/.
        assertEquals("$base/ranger/live/pe_america/index.m3u8", stream.playlistUrl)
        playLive("pe_latina_720p", "lic-latina")
        // After the second channel the first program's play URL is empty and only the new one is
        // set.
        assertEquals("", RangerNative.playUrl("pe_america"))
        assertEquals("$base/ranger/live/pe_latina/index.m3u8", RangerNative.playUrl("pe_latina"))
    }

    @Test fun aChannelStoppedBeforeItsFirstFrameShowsNoError() {
        // Stopped before any idling, so no first frame can arrive.
        runBlocking { PlayChannel(chain, engine)(channel("rusia~perviy", "perviy")) }
        engine.stop()
        // Past two of the 25 s watchdog's rounds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        // 60 s of looper time later, still no error is reported.
        assertEquals(null, engine.playbackError.value)
    }

    @Test fun filmPlaysAndAnAudioChoiceReloadsAtTheSamePosition() {
        // As VodPlayerViewModel asks for a portal film: its contentId, no program.
        val stream = runBlocking { PlayVod(chain, engine)(VodPlayRequest("1001", "", "Misión Océano")) }
        assertEquals("$base/ranger/vod/1001/index.m3u8", stream.playlistUrl)
        // Waits for both the first video and the two muxed audio tracks.
        assertTrue(idleUntil { engine.videoReady.value && engine.audioTracks.value.size == 2 })
        // Two languages muxed in one TS: the stored preference (es by default) picks the Spanish one.
        assertEquals(listOf("English", "Español"), engine.audioTracks.value)
        // Index 1 is "Español" in the list above.
        assertEquals(1, engine.muxAudioIndex())
        assertTrue(idleUntil { engine.progress.value.positionMs >= 1000 })
        // The position is noted before switching, to check the reload keeps it.
        val at = engine.progress.value.positionMs
        engine.selectAudioTrack(0)
        // The choice is shown once the picked track plays: reopened, or already taken by the segment loader
        // from the saved preference (the loader runs on its own thread).
        assertTrue(idleUntil { engine.muxAudioIndex() == 0 && engine.videoReady.value && engine.selectedAudio.value == 0 })
        // After switching the position is at most 100 ms behind the noted one; the message shows
        // both values.
        assertTrue("${engine.progress.value.positionMs} vs $at", engine.progress.value.positionMs >= at - 100)
        // The choice is stored as "eng" in the same "xt_settings" preferences.
        assertEquals("eng", ctx.getSharedPreferences("xt_settings", 0).getString("audio_pref", null))
    }

    @Test fun episodePlaysFromItsHoster() {
        // Season 1 and episode 2 are passed both as the trailing arguments and inside the program
        // id.
        val stream = runBlocking { PlayVod(chain, engine)(VodPlayRequest("pocket~pk100", "pocket~pk100#1#2", "Barrio Norte", 1, 2)) }
        // The hoster's first playlist (hls4) answers 404, so the next one is taken.
        assertEquals("$base/hls/index.m3u8", stream.playlistUrl)
        assertEquals(2, stream.episodeNumber)
        assertTrue(idleUntil { engine.videoReady.value })
    }

    @Test fun laMovieEpisodePlaysFromItsEmbedAndKnowsItsNumber() {
        // No season or episode is passed, yet the resolved stream reports episode 2.
        val stream = runBlocking { PlayVod(chain, engine)(VodPlayRequest("lamovie~601", "lamovie~60112", "Los Vigilantes")) }
        assertEquals("$base/hls/index.m3u8", stream.playlistUrl)
        assertEquals(2, stream.episodeNumber)
        assertTrue(idleUntil { engine.videoReady.value })
    }

    /** The app's outer source: ModoCine first for a title of the catalog, then FilmApp, then [chain]. */
    private fun appChain() = FilmAppStreamRepository(ctx, chain, VodCatalog(ctx))

    @Test fun filmAppTitlePlaysTheStreamItsApiGives() {
        // A "filmapp~" id goes through the FilmApp repository wrapped around the chain.
        val stream = runBlocking { PlayVod(appChain(), engine)(VodPlayRequest("filmapp~m~9001", "", "El Reloj de Arena")) }
        assertEquals("$base/hls/index.m3u8", stream.playlistUrl)
        assertTrue(idleUntil { engine.videoReady.value })
    }

    @Test fun modoCineFindsATitleByNameAndYearAndPlaysItsPlaylist() {
        // Two films share the name; the catalog's year picks one. An episode gets its series' season and number.
        val film = runBlocking { PlayVod(appChain(), engine)(VodPlayRequest("1003", "", "Corazón de León")) }
        // The year chooses id 550031 between the two films that share the name.
        assertEquals("$base/modocine/cps.php?id=550031&f=index.m3u8", film.playlistUrl)
        assertTrue(idleUntil { engine.videoReady.value })
        // Resolved without playing; season 1 and episode 2 become s=1 and e=2 in the URL.
        val episode = runBlocking { appChain().resolveVod(VodPlayRequest("2003", "200302", "Código Rojo", 1, 2)) }
        assertEquals("$base/modocine/cps.php?id=660023&s=1&e=2&f=index.m3u8", episode.playlistUrl)
    }

    @Test fun externalSubtitlesAreAddedAndShown() {
        val stream = playLive("arg~canal7", "$base/hls/index.m3u8")
        // One Spanish subtitle is found for this id, with zeros and no extra names.
        val subs = ExternalSubs.find("tt0111161", 0, 0, emptyList())
        assertEquals(listOf("es"), subs.map { it.language })
        engine.addSubtitles(stream.playlistUrl, subs)
        // Waits until the engine lists two subtitle tracks after the external one is added.
        assertTrue(idleUntil { engine.subtitleTracks.value.size == 2 })
        engine.selectSubtitleTrack(1)
        // Selecting track 1 shows the cue text the server serves.
        assertTrue(idleUntil { engine.subtitleCue.value == "Hola desde el servidor" })
    }

    @Test fun aStreamThat404sEndsInChannelUnavailableAfterTheRetries() {
        // The media code points at a playlist the server does not have.
        runBlocking { PlayChannel(chain, engine)(channel("arg~roto", "$base/hls/missing.m3u8")) }
        // Waits up to 60 s in 50 ms steps, since the retries take longer than the default.
        assertTrue(idleUntil(60_000, 50) { engine.playbackError.value != null })
        assertEquals(AppLanguage.str(R.string.coreplayer_channel_unavailable), engine.playbackError.value)
        assertEquals(false, engine.videoReady.value)
        // Five load errors are logged before the channel is given up.
        assertEquals(5, logged("error de carga"))
    }
}
