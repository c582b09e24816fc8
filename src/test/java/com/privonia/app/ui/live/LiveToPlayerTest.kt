/*
 * Opens a live channel from LiveScreen and follows it into PlayerScreen. A folded group is
 * expanded, a channel is picked, a frame must reach the PlayerSurface shadow, and zapping moves to
 * the group's next channel. The playing state switches one composition between the two screens,
 * and the players map keeps one PlayerViewModel per channel id. Every service comes from UiApp,
 * pointed at the local server.
 */
package com.privonia.app.ui.live

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.test.core.app.ApplicationProvider
import com.privonia.app.ui.PlayerSurface
import com.privonia.app.ui.UiApp
import com.privonia.app.ui.waitForText
import com.privonia.app.ui.waitPlaying
import com.privonia.app.ui.player.PlayerScreen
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
import org.robolectric.shadows.ShadowLog
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w1280dp-h1600dp", shadows = [PlayerSurface::class])
class LiveToPlayerTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val server = StandInServer.start()
    private val ui = UiApp(ApplicationProvider.getApplicationContext(), server)

    @After fun stop() = server.stop(0)

    /**
     * Counts matching nodes, so zero means the row is not shown.
     */
    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size

    @Test fun aGroupOpensAChannelPlaysAndZapsToTheNext() {
        val live = LiveViewModel(ui.playChannel, ui.live, CollapseStore(ui.app))
        var playing by mutableStateOf<String?>(null)
        val players = mutableMapOf<String, PlayerViewModel>()
        compose.setContent {
            CompositionLocalProvider(LocalViewModelStoreOwner provides ui.vms) {
                val id = playing
                if (id == null) LiveScreen(onPlay = { playing = it }, goBack = {}, model = live)
                else PlayerScreen(id, onBack = {}, vm = players.getOrPut(id) {
                    // Built once per channel id by getOrPut, so recomposition reuses it.
                    PlayerViewModel(SavedStateHandle(mapOf("channelId" to id)), ui.app, ui.live, MundoCatalog(ui.app),
                        PlutoCatalog(ui.app), UltraCatalog(ui.app), ui.playChannel, ui.player, ui.lastLive)
                })
            }
        }
        // Perú starts folded; opening it shows its channels.
        compose.waitUntil(30_000) { count("Perú") == 1 && count("Latina") == 0 }
        compose.onNodeWithText("Perú").performClick()
        compose.onNodeWithText("Latina").performClick()
        // The player view model is created on the composition after onPlay, so the test waits for
        // it.
        compose.waitUntil(5_000) { players.isNotEmpty() }
        val vm = players.getValue(playing!!)
        compose.waitForText("Latina")
        // A frame reaches the screen's video surface.
        compose.waitPlaying { ShadowLog.getLogsForTag("RangerStream").any { it.msg == "primer frame OK" } }
        // The engine's current channel is the one picked in the list.
        assertEquals(playing, ui.player.currentChannelId())
        // Zap: the next channel of the group (by name) takes over and plays.
        vm.zap(+1)
        // The zap is done once the view model shows the next channel and the engine plays that
        // same id.
        compose.waitPlaying { vm.channel.value?.name == "TV Perú" && ui.player.currentChannelId() == vm.channel.value?.id }
        // Then waits for the engine to report video ready on the new channel.
        compose.waitPlaying { ui.player.videoReady.value }
        // The last-channel store now holds the channel the zap moved to.
        assertEquals(vm.channel.value?.id, ui.lastLive.lastId())
    }
}
