/*
 * Loads the football schedule from the local server into FutbolScreen. It checks that a match row
 * starts collapsed, that tapping it shows its channel rows, and that tapping a channel passes its
 * id to onPlayChannel.
 */
package com.privonia.app.ui.futbol

import android.app.Application
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.privonia.data.futbol.FutbolSource
import com.privonia.domain.i18n.AppLanguage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.StandInServer
import standin.baseUrl

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FutbolScreenTest {
    @get:Rule val compose = createComposeRule()
    private val server = StandInServer.start()

    @After fun stop() = server.stop(0)

    @Test fun aMatchExpandsToItsChannelsAndOneOpens() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        AppLanguage.init(app)
        // Points the schedule endpoint at the local server.
        app.getSharedPreferences("xt_settings", 0).edit().putString("futbol_endpoint", "${server.baseUrl}/futbol").commit()
        val played = mutableListOf<String>()
        // played collects every id passed to onPlayChannel, so a single entry means exactly one
        // open.
        compose.setContent { FutbolScreen(onPlayChannel = { played += it }, model = FutbolViewModel(FutbolSource())) }
        val match = "Liga 1: Alianza Lima vs Universitario"
        // The schedule loads in the background, so the test waits for the match row.
        compose.waitUntil(20_000) { compose.onAllNodesWithText(match).fetchSemanticsNodes().isNotEmpty() }
        // Collapsed: no channel rows until the match is tapped.
        assertEquals(0, compose.onAllNodesWithText("ESPN Premium").fetchSemanticsNodes().size)
        compose.onNodeWithText(match).performClick()
        compose.onNodeWithText("TNT Sports").assertIsDisplayed()
        compose.onNodeWithText("ESPN Premium").performClick()
        // The callback gets the channel's id, not its shown name.
        assertEquals(listOf("espnpremium"), played)
    }
}
