package com.privonia.app.ui.tv

import android.app.Application
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.pressKey
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.test.core.app.ApplicationProvider
import com.privonia.app.R
import com.privonia.app.ui.PlayerSurface
import com.privonia.app.ui.UiApp
import com.privonia.app.ui.vod.VodPlayerViewModel
import com.privonia.app.ui.waitPlaying
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.StandInServer

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w1280dp-h720dp-television", shadows = [PlayerSurface::class])
class TvVodPlayerScreenTest {
    @get:Rule val compose = createComposeRule()
    private val server = StandInServer.start()
    private val ui = UiApp(ApplicationProvider.getApplicationContext(), server)

    @After fun stop() = server.stop(0)

    // Key is a value class, so no vararg: the remote presses come as a list.
    private fun press(keys: List<Key>) = compose.onRoot().performKeyInput { keys.forEach { pressKey(it) } }

    // Waits for the button that reads [text], puts the focus on it and presses OK.
    private fun ok(text: String) {
        compose.waitPlaying { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText(text, substring = true)).performSemanticsAction(SemanticsActions.RequestFocus)
        press(listOf(Key.DirectionCenter))
    }

    @Test fun detailPlaysInThePlayerWhereRightAndLeftSeekAndOkPauses() {
        ui.resume.save("200102", 20_000L, 2_520_000L)
        var playing by mutableStateOf<Pair<String, String>?>(null)
        var vm: VodPlayerViewModel? = null
        val detail = ui.detail("2001")
        compose.setContent {
            CompositionLocalProvider(LocalViewModelStoreOwner provides ui.vms) {
                val p = playing
                if (p == null) TvDetailScreen(onPlay = { s, e -> playing = s to e }, onRelated = {}, model = detail)
                else TvVodPlayerScreen(p.first, p.second, {}, { _, _ -> }, vm ?: ui.vodPlayer(p.first, p.second).also { vm = it })
            }
        }
        // The episode left half-seen gets the resume button; OK plays it.
        ok(ui.app.getString(R.string.tv_continue))
        assertEquals("2001" to "200102", playing)
        // OK on the player's "keep watching?" goes on from 0:20.
        ok(ui.app.getString(R.string.tv_continue_countdown, 8).substringBefore("(") + "(")
        compose.waitPlaying { ui.player.videoReady.value && ui.player.progress.value.positionMs >= 20_000 }
        press(listOf(Key.DirectionCenter))
        assertEquals(false, vm!!.playing.value)
        val at = ui.player.progress.value.positionMs
        // The steps pile up on one pending target (+10 s -10 s +10 s); the player seeks to it when the keys rest.
        press(listOf(Key.DirectionRight, Key.DirectionLeft, Key.DirectionRight))
        compose.mainClock.advanceTimeBy(700)
        compose.waitPlaying { ui.player.progress.value.positionMs in at + 9_000..at + 11_000 }
        assertEquals(false, vm!!.playing.value)
    }

    @Test fun backFromTheEpisodesListPlaysOnWithTheRemoteOnThePlayer() {
        val vm = ui.vodPlayer("2001", "200102")
        var back = {}
        compose.setContent {
            CompositionLocalProvider(LocalViewModelStoreOwner provides ui.vms) {
                val dispatcher = LocalOnBackPressedDispatcherOwner.current!!.onBackPressedDispatcher
                back = { dispatcher.onBackPressed() }
                TvVodPlayerScreen("2001", "200102", {}, { _, _ -> }, vm)
            }
        }
        compose.waitPlaying { ui.player.videoReady.value }
        // Down opens the options (pausing) and their Episodes the list; Back from the list plays on, and OK pauses.
        press(listOf(Key.DirectionDown))
        ok(ui.app.getString(R.string.tv_episodes))
        compose.runOnIdle { back() }
        assertEquals(true, vm.playing.value)
        press(listOf(Key.DirectionCenter))
        assertEquals(false, vm.playing.value)
    }
}
