/*
 * Drives the TV live screen with remote keys: focus previews a channel, centre opens it full
 * screen, and channel-up switches it. One composition switches on open. While it is null
 * TvLiveScreen shows with the home view model. Once it holds an id, TvLivePlayerScreen shows with
 * a PlayerViewModel built from a SavedStateHandle holding that id, the three catalogs,
 * ui.playChannel, ui.player and ui.lastLive, and kept in player so it is built only once.
 */
package com.privonia.app.ui.tv

import android.app.Application
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.test.core.app.ApplicationProvider
import com.privonia.app.ui.PlayerSurface
import com.privonia.app.ui.UiApp
import com.privonia.app.ui.waitPlaying
import com.privonia.app.ui.player.PlayerViewModel
import com.privonia.data.repository.MundoCatalog
import com.privonia.data.repository.PlutoCatalog
import com.privonia.data.repository.UltraCatalog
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
class TvLiveTest {
    @get:Rule val compose = createComposeRule()
    private val server = StandInServer.start()
    private val ui = UiApp(ApplicationProvider.getApplicationContext(), server)

    @After fun stop() = server.stop(0)

    /**
     * Keys are sent to the root, so they reach whichever node holds the focus, as a remote's keys
     * would.
     */
    private fun press(key: Key) = compose.onRoot().performKeyInput { pressKey(key) }

    @Test fun aChannelPreviewsOnFocusOpensFullscreenAndChannelUpZaps() {
        val home = ui.home()
        // Compose state, so setting it from onPlay recomposes into the player screen.
        var open by mutableStateOf<String?>(null)
        var player: PlayerViewModel? = null
        compose.setContent {
            CompositionLocalProvider(LocalViewModelStoreOwner provides ui.vms) {
                val id = open
                if (id == null) TvLiveScreen(onPlay = { open = it }, goBack = {}, model = home)
                else TvLivePlayerScreen(onBack = {}, model = player ?: PlayerViewModel(
                    SavedStateHandle(mapOf("channelId" to id)), ui.app, ui.live, MundoCatalog(ui.app),
                    PlutoCatalog(ui.app), UltraCatalog(ui.app), ui.playChannel, ui.player, ui.lastLive,
                ).also { player = it })
            }
        }
        // The first channel of the first group takes the focus and plays as the preview.
        compose.waitPlaying { home.currentChannel.value != null }
        val first = home.currentChannel.value!!
        press(Key.DirectionDown)
        // Down moves the focus to another channel. The wait needs an id that is non-null and
        // differs from the first one, which proves the preview changed.
        compose.waitPlaying { home.currentChannel.value?.id.let { it != null && it != first.id } }
        val second = home.currentChannel.value!!
        press(Key.DirectionCenter)
        // Centre opens the focused channel, which is the one being previewed, so onPlay receives
        // the second channel's id.
        assertEquals(second.id, open)
        // Waits for the new PlayerViewModel to load that same channel.
        compose.waitPlaying { player?.channel?.value?.id == second.id }
        press(Key.ChannelUp)
        // Channel-up must switch to some channel other than the second one; which channel it picks
        // is not checked.
        compose.waitPlaying { player!!.channel.value?.id.let { it != null && it != second.id } }
    }
}
