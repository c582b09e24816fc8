package com.privonia.app.ui.navigation

import android.os.Looper
import androidx.activity.compose.setContent
import androidx.test.core.app.ApplicationProvider
import com.privonia.app.MainActivity
import com.privonia.app.R
import com.privonia.app.cast.EpicReceiver
import com.privonia.app.pointAtStandIns
import com.privonia.app.screenTexts
import com.privonia.app.ui.theme.PrivoNiaTheme
import com.sun.net.httpserver.HttpServer
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.StandInServer
import standin.baseUrl

/**
 * The graph behind the gate, composed in MainActivity as AccountGate composes it once signed in, its
 * view models coming from the app's Hilt components.
 */
@RunWith(RobolectricTestRunner::class)
class XtNavGraphTest {
    private lateinit var server: HttpServer

    @Before fun setUp() {
        server = StandInServer.start()
        pointAtStandIns(ApplicationProvider.getApplicationContext(), server.baseUrl)
    }

    @After fun tearDown() = server.stop(0)

    private fun MainActivity.waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!cond()) {
            assertTrue("$what; on screen: ${screenTexts(this)}", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); Thread.sleep(5)
        }
    }

    // A remote play request opens the live player (here for a channel that no catalog has, so the
    // player shows it unavailable), and Back returns to home.
    private fun remotePlayOpensThePlayerAndBackReturns() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.setContent { PrivoNiaTheme { XtNavGraph() } }
        activity.waitFor("home shows") { screenTexts(activity).isNotEmpty() }
        val unavailable = activity.getString(R.string.player_channel_unavailable)
        EpicReceiver.requests.value = EpicReceiver.RemotePlay.Live("no-such-channel")
        activity.waitFor("the player opens") { unavailable in screenTexts(activity) }
        assertTrue(EpicReceiver.requests.value == null)
        activity.onBackPressedDispatcher.onBackPressed()
        activity.waitFor("back returns home") { unavailable !in screenTexts(activity) && screenTexts(activity).isNotEmpty() }
    }

    @Test @Config(qualifiers = "w960dp-h540dp-land-television") fun onTv() = remotePlayOpensThePlayerAndBackReturns()

    @Test @Config(qualifiers = "w411dp-h891dp-port") fun onPhone() = remotePlayOpensThePlayerAndBackReturns()

    @Test @Config(qualifiers = "w1280dp-h800dp-land") fun onTablet() = remotePlayOpensThePlayerAndBackReturns()
}
