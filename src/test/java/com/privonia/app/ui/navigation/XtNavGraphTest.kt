package com.privonia.app.ui.navigation

import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.privonia.app.MainActivity
import com.privonia.app.R
import com.privonia.app.cast.EpicReceiver
import com.privonia.app.pointAtStandIns
import com.privonia.app.screenTexts
import com.privonia.app.ui.PlayerSurface
import com.privonia.app.ui.home.HomeTab
import com.privonia.app.ui.theme.PrivoNiaTheme
import com.privonia.app.ui.waitPlaying
import com.privonia.domain.i18n.AppLanguage
import com.sun.net.httpserver.HttpServer
import java.time.Duration
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.DeviceDecoders
import standin.StandInServer
import standin.baseUrl

/**
 * The graph behind the gate, composed in MainActivity as AccountGate composes it once signed in, its
 * view models coming from the app's Hilt components. The empty compose rule drives the frames of
 * each test's window (compose's own frame loop is bound to the first test's main thread state).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayerSurface::class])
class XtNavGraphTest {
    @get:Rule val compose = createEmptyComposeRule()

    // One server for the class: the app keeps resolved stream URLs (LaMovie's for 30 min) across the walks.
    companion object {
        private lateinit var server: HttpServer
        @BeforeClass @JvmStatic fun startServer() { server = StandInServer.start() }
        @AfterClass @JvmStatic fun stopServer() = server.stop(0)
    }

    @Before fun setUp() {
        pointAtStandIns(ApplicationProvider.getApplicationContext(), server.baseUrl)
        DeviceDecoders.register()
    }

    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() ||
        compose.onAllNodesWithContentDescription(text).fetchSemanticsNodes().isNotEmpty()

    private fun ActivityScenario<MainActivity>.waitFor(what: String, cond: () -> Boolean) = try {
        compose.waitPlaying(30_000, cond)
    } catch (e: Throwable) {
        onActivity { throw AssertionError("$what; on screen: ${screenTexts(it)}", e) }
    }

    private fun click(text: String, describedFirst: Boolean = false) {
        val (first, then) = listOf(compose.onAllNodesWithText(text), compose.onAllNodesWithContentDescription(text)).let { if (describedFirst) it.reversed() else it }
        (first.takeIf { it.fetchSemanticsNodes().isNotEmpty() } ?: then)[0].performClick()
    }

    // Home shows [homeMark]; each of [tabs] opens its route (live, mundo, pluto, ultra) and Back returns
    // home; [detail], when given, opens the title's detail, whose play button opens the VOD player, where
    // the title plays, and Back returns to the detail, then home; a remote play request from EpicReceiver opens the live
    // player (for a channel that no catalog has, so it shows [unavailable]), and Back returns home.
    private fun walk(homeMark: Int, unavailable: Int, tabs: List<String> = emptyList(), detail: String? = null) {
        // Closed at the end, as a user leaving ends it: its receiver, cast and players stop.
        ActivityScenario.launch(MainActivity::class.java).use { app ->
            app.onActivity { it.setContent { PrivoNiaTheme { XtNavGraph() } } }
            val (home, title, play, noChannel) = listOf(homeMark, 0, R.string.detail_play, unavailable).map { if (it == 0) "Horizonte Azul" else AppLanguage.str(it) }
            // Back as the system sends it, each a while after the last (the graph drops a Back within 500 ms).
            val back = { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)); app.onActivity { it.onBackPressedDispatcher.onBackPressed() } }
            app.waitFor("home shows") { shows(home) && shows(title) }
            for (tab in tabs) {
                click(tab)
                app.waitFor("$tab opens") { !shows(home) }
                back()
                app.waitFor("back returns home from $tab") { shows(home) }
            }
            if (detail != null) {
                // A poster's or hero's image, described by its title, lies in the card's clickable box; a poster's title doesn't.
                click(detail, describedFirst = true)
                app.waitFor("the detail opens") { shows(play) && shows(title) && !shows(home) }
                click(play)
                app.waitFor("the VOD player opens") { !shows(play) && shows(title) }
                var ready = { false }
                app.onActivity { ready = { it.player.videoReady.value } }
                app.waitFor("$title plays") { ready() }
                back()
                app.waitFor("back returns to the detail") { shows(play) && !shows(home) }
                back()
                app.waitFor("back returns home") { shows(home) }
            }
            EpicReceiver.requests.value = EpicReceiver.RemotePlay.Live("no-such-channel")
            app.waitFor("the player opens") { shows(noChannel) }
            assertTrue(EpicReceiver.requests.value == null)
            back()
            app.waitFor("back returns home from the player") { shows(home) }
        }
    }

    @Test @Config(qualifiers = "w960dp-h540dp-land-television") fun onTv() = walk(R.string.tv_header_search_placeholder, R.string.player_channel_not_found,
        listOf(R.string.tv_nav_live, R.string.tv_nav_mundo, R.string.tv_nav_pluto, R.string.tv_nav_ultra).map { AppLanguage.str(it) }, AppLanguage.str(R.string.home_more_info))

    @Test @Config(qualifiers = "w411dp-h891dp-port") fun onPhone() = walk(R.string.phone_top10_today, R.string.player_channel_unavailable, detail = "Horizonte Azul")

    @Test @Config(qualifiers = "w1280dp-h800dp-land") fun onTablet() = walk(R.string.home_search_movies_series, R.string.player_channel_unavailable,
        listOf(HomeTab.LIVE, HomeTab.MUNDO, HomeTab.PLUTO, HomeTab.ULTRA).map { it.title }, AppLanguage.str(R.string.home_more_info))
}
