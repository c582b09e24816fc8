/*
 * Checks on a tall screen that typing into the Ultra screen's name filter narrows the channel
 * list, and that clicking a channel that is left plays it. UiApp, backed by the local server,
 * supplies the play use case, the player and the view-model store. The view model is built
 * directly from them, and the screen reports the played id through onPlay.
 */
package com.privonia.app.ui.ultra

import android.app.Application
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.test.core.app.ApplicationProvider
import com.privonia.app.ui.UiApp
import com.privonia.app.ui.live.CollapseStore
import com.privonia.app.ui.waitPlaying
import com.privonia.data.repository.UltraCatalog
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
class UltraScreenTest {
    @get:Rule val compose = createComposeRule()
    private val server = StandInServer.start()
    /**
     * UiApp is created after the server is started, so it can be given that running server.
     */
    private val ui = UiApp(ApplicationProvider.getApplicationContext(), server)

    @After fun stop() = server.stop(0)

    /**
     * Counts every node whose text is exactly the given text, so a result of 0 or 1 can be told
     * apart.
     */
    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size

    @Test fun theNameFilterNarrowsTheChannelsAndOnePlays() {
        var played: String? = null
        // The view model is built here instead of by the store, so the test controls its catalog
        // and collapse store.
        val vm = UltraViewModel(ui.playChannel, UltraCatalog(ui.app), CollapseStore(ui.app), ui.app)
        compose.setContent {
            CompositionLocalProvider(LocalViewModelStoreOwner provides ui.vms) { UltraScreen(onPlay = { played = it }, onBack = {}, model = vm) }
        }
        // This allows up to 30 s for the catalog to load and show ATV exactly once.
        compose.waitUntil(30_000) { count("ATV") == 1 }
        // The only node with a set-text action is the filter field. onNode fails if more than one
        // matches.
        compose.onNode(hasSetTextAction()).performTextInput("pana")
        // The lowercase "pana" must match "Panamericana", so the filter is expected to ignore
        // case. ATV must then be gone.
        compose.waitUntil(5_000) { count("ATV") == 0 && count("Panamericana") == 1 }
        compose.onNodeWithText("Panamericana").performClick()
        compose.waitPlaying { ui.player.videoReady.value }
        // The id reported through onPlay must be the channel the player actually switched to.
        assertEquals(played, ui.player.currentChannelId())
    }
}
