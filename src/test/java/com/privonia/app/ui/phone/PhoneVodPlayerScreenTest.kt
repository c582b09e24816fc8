/*
 * Follows a VOD title from the phone detail screen into the phone player and checks the offer to
 * resume. One composition switches on playing. While it is null the detail screen shows; the pair
 * of ids given to onPlay swaps in PhoneVodPlayerScreen. The player's VodPlayerViewModel is created
 * on the first such composition and kept in player, so later recompositions reuse the same one.
 */
package com.privonia.app.ui.phone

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
import com.privonia.app.ui.vod.VodPlayerViewModel
import com.privonia.app.ui.waitForText
import com.privonia.app.ui.waitPlaying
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
@Config(application = Application::class, qualifiers = "w411dp-h891dp-xxhdpi", shadows = [PlayerSurface::class])
class PhoneVodPlayerScreenTest {
    @get:Rule val compose = createComposeRule()
    private val server = StandInServer.start()
    private val ui = UiApp(ApplicationProvider.getApplicationContext(), server)

    @After fun stop() = server.stop(0)

    @Test fun aVodTitleOpensItsDetailAndResumesInThePhonePlayer() {
        // Saves 20 000 ms out of 2 520 000 ms for episode 200102 before anything composes, so the
        // player finds it. 20 000 ms appears as 0:20 on the continue button.
        ui.resume.save("200102", 20_000L, 2_520_000L)
        // Compose state rather than a plain var, so setting it from onPlay recomposes into the
        // player screen.
        var playing by mutableStateOf<Pair<String, String>?>(null)
        var player: VodPlayerViewModel? = null
        val detail = ui.detail("2001")
        compose.setContent {
            CompositionLocalProvider(LocalViewModelStoreOwner provides ui.vms) {
                val p = playing
                if (p == null) PhoneDetailScreen("2001", onBack = {}, onPlay = { s, e -> playing = s to e }, onRelatedContent = {}, viewModel = detail)
                else PhoneVodPlayerScreen(p.first, p.second, {}, { _, _ -> }, player ?: ui.vodPlayer(p.first, p.second).also { player = it })
            }
        }
        compose.waitForText("Episodio 2")
        compose.onNodeWithText("Episodio 2").performScrollTo().performClick()
        // Tapping episode 2 passes the title id and the episode id as a pair.
        assertEquals("2001" to "200102", playing)
        // The saved position is offered; continuing plays on from it.
        compose.waitForText(AppLanguage.str(R.string.phone_resume_title))
        compose.onNodeWithText(AppLanguage.str(R.string.phone_resume_continue) + " · 0:20").performClick()
        // Continuing clears the resume prompt in the player's view model.
        assertEquals(null, player!!.resumePrompt.value)
        // The position must reach at least the saved 20 000 ms with the video ready.
        compose.waitPlaying { ui.player.videoReady.value && ui.player.progress.value.positionMs >= 20_000 }
    }
}
