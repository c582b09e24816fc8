/*
 * Checks that tapping a channel on the Pluto screen plays it and reports that same channel to
 * onPlay. The view model is built from UiApp's play channel, a PlutoCatalog and a CollapseStore.
 * The screen composes with ui.vms as owner and records the id it hands to onPlay.
 */
package com.privonia.app.ui.pluto

import android.app.Application
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.test.core.app.ApplicationProvider
import com.privonia.app.ui.UiApp
import com.privonia.app.ui.live.CollapseStore
import com.privonia.app.ui.waitPlaying
import com.privonia.data.repository.PlutoCatalog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w1280dp-h1600dp")
class PlutoScreenTest {
    @get:Rule val compose = createComposeRule()
    private val server = StandInServer.start()
    private val ui = UiApp(ApplicationProvider.getApplicationContext(), server)

    @After fun stop() = server.stop(0)

    @Test fun aChannelOfACategoryPlaysThroughItsSession() {
        var played: String? = null
        val vm = PlutoViewModel(ui.playChannel, PlutoCatalog(ui.app), CollapseStore(ui.app))
        compose.setContent {
            CompositionLocalProvider(LocalViewModelStoreOwner provides ui.vms) { PlutoScreen(onPlay = { played = it }, goBack = {}, model = vm) }
        }
        // The "Noticias" category showing means the catalog has loaded, so the channel below can
        // now be tapped.
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Noticias").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Pluto TV Cine Estelar").performClick()
        compose.waitPlaying { ui.player.videoReady.value }
        // The id handed to onPlay must be the one the player is on, which ties the screen's
        // callback to what actually plays.
        assertEquals(played, ui.player.currentChannelId())
    }
}
