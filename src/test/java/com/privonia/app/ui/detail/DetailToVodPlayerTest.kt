/*
 * Walks from a series' detail screen to its player. The detail screen shows season and episode
 * rows, and picking an episode hands its ids to onPlay. The player then offers the saved position
 * and plays on from it. One composition switches between the two screens through the playing
 * state, and the view models come from UiApp, wired to the local server.
 */
package com.privonia.app.ui.detail

import android.app.Application
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.test.core.app.ApplicationProvider
import com.privonia.app.R
import com.privonia.app.ui.PlayerSurface
import com.privonia.app.ui.UiApp
import com.privonia.app.ui.waitForText
import com.privonia.app.ui.waitPlaying
import com.privonia.app.ui.vod.VodPlayerScreen
import com.privonia.app.ui.vod.VodPlayerViewModel
import com.privonia.domain.i18n.AppLanguage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w1280dp-h2400dp", shadows = [PlayerSurface::class])
class DetailToVodPlayerTest {
    @get:Rule val compose = createComposeRule()
    private val server = StandInServer.start()
    private val ui = UiApp(ApplicationProvider.getApplicationContext(), server)

    @After fun stop() = server.stop(0)

    @Test fun seasonsAndEpisodesShowAndAnEpisodeResumesWhereItWasLeft() {
        // Saves a position of 20 s in a 2 520 s episode, which the prompt shows as 0:20.
        ui.resume.save("200102", 20_000L, 2_520_000L)
        var playing by mutableStateOf<Pair<String, String>?>(null)
        // Kept outside the composition so that recomposing the player screen reuses one view
        // model.
        var player: VodPlayerViewModel? = null
        val detail = ui.detail("2001")
        compose.setContent {
            CompositionLocalProvider(LocalViewModelStoreOwner provides ui.vms) {
                val p = playing
                // onPlay receives the series and episode ids; storing them switches the content to
                // the player.
                if (p == null) DetailScreen("2001", onBack = {}, onPlay = { s, e -> playing = s to e }, model = detail)
                else VodPlayerScreen(p.first, p.second, onBack = {}, viewModel = player ?: ui.vodPlayer(p.first, p.second).also { player = it })
            }
        }
        compose.waitForText(AppLanguage.str(R.string.detail_season_fmt, 2))
        compose.waitForText("Episodio 3")
        compose.onNodeWithText("Episodio 2").performScrollTo().performClick()
        assertEquals("2001" to "200102", playing)
        // The saved position is offered, and continuing plays from it.
        compose.waitForText(AppLanguage.str(R.string.player_resume_at, "0:20"))
        // The continue label is matched only up to its "(", since the value formatted into it need
        // not be 0.
        compose.onNodeWithText(AppLanguage.str(R.string.player_resume_continue_fmt, 0).substringBefore("(") + "(", substring = true).performClick()
        // Choosing to continue clears the prompt.
        assertEquals(null, player!!.resumePrompt.value)
        // The episode plays on from there (from the start it would take some 20 s to get there).
        compose.waitPlaying(8_000) { ui.player.videoReady.value && ui.player.progress.value.positionMs >= 20_000 }
    }
}
