/*
 * Drives the phone home screen under Robolectric on a 411 dp xxhdpi window, with PlayerSurface
 * shadowed. The tests cover the tabs, playback in the mini player, the adult-content PIN and the
 * profile favourites. Each test calls home() first, since nothing is composed before it. home()
 * takes the HomeViewModel from ui.home(), puts the tab view models into ui, points the Mundo
 * endpoint at the server and composes PhoneHomeScreen with ui.vms as owner. playFrom then opens a
 * tab, taps a channel and waits until the view model, the player and its video-ready flag agree.
 */
package com.privonia.app.ui.phone

import android.app.Application
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.test.core.app.ApplicationProvider
import com.privonia.app.R
import com.privonia.app.ui.PlayerSurface
import com.privonia.app.ui.UiApp
import com.privonia.app.ui.waitPlaying
import com.privonia.app.ui.home.HomeViewModel
import com.privonia.app.ui.live.CollapseStore
import com.privonia.app.ui.futbol.FutbolViewModel
import com.privonia.app.ui.mundo.MundoViewModel
import com.privonia.app.ui.pluto.PlutoViewModel
import com.privonia.app.ui.ultra.UltraViewModel
import com.privonia.data.futbol.FutbolSource
import com.privonia.data.repository.MundoCatalog
import com.privonia.data.repository.PlutoCatalog
import com.privonia.data.repository.UltraCatalog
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
@Config(application = Application::class, qualifiers = "w411dp-h891dp-xxhdpi", shadows = [PlayerSurface::class])
class PhoneHomeScreenTest {
    @get:Rule val compose = createComposeRule()
    private val server = StandInServer.start()
    private val ui = UiApp(ApplicationProvider.getApplicationContext(), server)

    @After fun stop() = server.stop(0)

    /**
     * Waits up to 30 s for a node with this text. On timeout the AssertionError carries the whole
     * semantics tree printed from the root, so a failure shows what was on screen and not just a
     * bare timeout.
     */
    private fun waitFor(text: String) = try {
        compose.waitUntil(30_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) { throw AssertionError("\"$text\" not shown in:\n" + compose.onRoot().printToString(), e) }

    /**
     * Tabs are found by their content description, which holds the localized label. The scroll
     * comes first so that a tab lying outside the visible part of the tab row is brought into view
     * before the click.
     */
    private fun tab(label: Int) = compose.onNodeWithContentDescription(AppLanguage.str(label)).performScrollTo().performClick()

    /**
     * Returns the HomeViewModel. The other view models are put into ui before setContent, so they
     * are already there when the screen composes with ui.vms as its owner.
     */
    private fun home(onChannel: (String) -> Unit = {}) = ui.home().also { vm ->
        ui.put(PhonePlaybackViewModel(ui.player))
        ui.put(MundoViewModel(ui.playChannel, MundoCatalog(ui.app), CollapseStore(ui.app)))
        ui.put(PlutoViewModel(ui.playChannel, PlutoCatalog(ui.app), CollapseStore(ui.app)))
        ui.put(UltraViewModel(ui.playChannel, UltraCatalog(ui.app), CollapseStore(ui.app), ui.app))
        ui.put(FutbolViewModel(FutbolSource()))
        // The Mundo seed's streams are on the stand-in too.
        ui.app.getSharedPreferences("xt_settings", 0).edit().putString("mundo_endpoint", server.baseUrl).commit()
        // onChannel is passed straight through, so a test can record the id that a fullscreen or
        // profile tap hands out.
        compose.setContent {
            CompositionLocalProvider(LocalViewModelStoreOwner provides ui.vms) { PhoneHomeScreen(onChannel, {}, vm) }
        }
    }

    /** Opens a tab, taps a channel (in [category] when given) and waits until it plays in the mini player. */
    private fun playFrom(tab: Int, category: String?, channel: String, vm: HomeViewModel) {
        tab(tab)
        // A category has to be tapped before its channels show. Index 0 takes the first match when
        // the category's name appears more than once.
        if (category != null) { waitFor(category); compose.onAllNodesWithText(category)[0].performClick() }
        waitFor(channel)
        compose.onNodeWithText(channel).performClick()
        // All three checks must hold together: the view model picked this channel by name, the
        // player is on that channel's id, and the video is ready. Matching on the name alone could
        // pass while the earlier channel still played.
        compose.waitPlaying {
            val c = vm.currentChannel.value
            c?.name == channel && ui.player.currentChannelId() == c.id && ui.player.videoReady.value
        }
    }

    @Test fun aLiveChannelPlaysInTheMiniPlayerAndGoesFullscreen() {
        var fullscreen: String? = null
        val vm = home { fullscreen = it }
        playFrom(R.string.phone_tab_live, null, "Latina", vm)
        compose.onNodeWithContentDescription(AppLanguage.str(R.string.phone_fullscreen)).performClick()
        // The fullscreen button hands onChannel the current channel's id, so the recorded value
        // must equal the id of the playing Latina channel.
        assertEquals(vm.currentChannel.value?.id, fullscreen)
    }

    @Test fun aMundoAPlutoAndAnUltraChannelPlay() {
        val vm = home()
        // The three channels play one after another on the same view model, so each call also
        // shows that the player moves away from the previous channel.
        playFrom(R.string.phone_tab_pluto, "Películas", "Pluto TV Cine Estelar", vm)
        playFrom(R.string.phone_tab_ultra, "Ultra · PERÚ", "ATV", vm)
        playFrom(R.string.phone_tab_mundo, "Perú", "TV Perú Internacional", vm)
    }

    @Test fun eachTabOpensAndShowsItsContent() {
        home()
        // Waits for the home's own content before any tab is pressed.
        waitFor("Misión Océano")
        // Each pair is a tab label and a text that tab shows. The tabs are opened in this order,
        // and each one gets its own 30 s wait.
        listOf(
            R.string.phone_tab_live to "Latina", R.string.phone_tab_mundo to "Perú", R.string.phone_tab_pluto to "Películas",
            R.string.phone_tab_ultra to "Ultra · PERÚ", R.string.phone_tab_football to "Liga 1: Alianza Lima vs Universitario",
            R.string.phone_tab_featured to "La Herencia", R.string.phone_tab_movies to "Viaje a Marte", R.string.phone_tab_series to "Vecinos",
            R.string.phone_tab_kids to "La Granja", R.string.phone_tab_anime to "Academia Estelar", R.string.phone_tab_explore to AppLanguage.str(R.string.phone_search_in, AppLanguage.str(R.string.phone_section_explore)),
            R.string.phone_tab_profile to AppLanguage.str(R.string.phone_adult_content),
        ).forEach { (label, content) -> tab(label); waitFor(content) }
    }

    // 320 dp wide: under Robolectric a Dialog holding a text field never gets idle in a window wider
    // than its default 320 dp (robolectric/robolectric#8460: an endless measure/layout loop).
    @Config(qualifiers = "w320dp-h891dp-xxhdpi")
    @Test fun theAdultTabAppearsOnlyAfterThePin() {
        // The view model is kept so the test can read adultEnabled after the refused PIN.
        val vm = home()
        tab(R.string.phone_tab_profile)
        waitFor(AppLanguage.str(R.string.phone_adult_content))
        val adults = AppLanguage.str(R.string.phone_tab_adults)
        // Before any PIN is set, no node carries the adults tab's description.
        assertEquals(0, compose.onAllNodesWithContentDescription(adults).fetchSemanticsNodes().size)
        // onNode needs exactly one toggleable node on the profile. Clicking it leads to the
        // create-PIN dialog.
        compose.onNode(isToggleable()).performClick()
        waitFor(AppLanguage.str(R.string.phone_pin_create_title))
        // A PIN shorter than 4 digits is refused and nothing turns on.
        compose.onNode(hasSetTextAction()).performTextInput("12")
        compose.onNodeWithText(AppLanguage.str(R.string.phone_ok)).performClick()
        waitFor(AppLanguage.str(R.string.phone_pin_wrong))
        // The refused two-digit entry must leave adult content off.
        assertEquals(false, vm.adultEnabled.value)
        compose.onNode(hasSetTextAction()).performTextInput("34")
        compose.onNodeWithText(AppLanguage.str(R.string.phone_ok)).performClick()
        // Once the PIN is accepted, exactly one adults tab must appear within 10 s.
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription(adults).fetchSemanticsNodes().size == 1 }
        tab(R.string.phone_tab_adults)
        waitFor("classic")
    }

    @Test fun theProfileShowsTheFavouritesAndOpensAChannelById() {
        var opened: String? = null
        val vm = home { opened = it }
        tab(R.string.phone_tab_live)
        waitFor("Latina")
        // Latina's id is read from the loaded channel groups, because its favourite key is built
        // from that id.
        val latina = vm.channelGroups.value.flatMap { it.channels }.first { it.name == "Latina" }
        // A live channel is favourited under "live:" plus its id, while "1002" is given as a bare
        // id. The wait for "La Última Frontera" on the profile checks that the bare id is shown
        // too.
        vm.toggleFavoriteId("live:${latina.id}")
        vm.toggleFavoriteId("1002")
        tab(R.string.phone_tab_profile)
        waitFor("La Última Frontera")
        compose.onNodeWithText("Latina").performClick()
        // Tapping the favourite on the profile passes onChannel the plain channel id, without the
        // "live:" prefix it was stored under.
        assertEquals(latina.id, opened)
    }

    @Test fun theAdultsChipShowsItsRailUntilAdultContentIsTurnedOff() {
        // Writes a PIN and turns adult content on in the xt_settings preferences before home()
        // composes, so the test needs no PIN dialog.
        ui.app.getSharedPreferences("xt_settings", 0).edit().putString("parental_code", "1234").putBoolean("adult_enabled", true).commit()
        val vm = home()
        // Waits until the view model holds a VOD section titled "Adultos", which is what brings
        // its chip.
        compose.waitPlaying { vm.vodSections.value.any { it.title == "Adultos" } }
        compose.onNodeWithText("Adultos").performScrollTo().performClick()
        // The restricted rail's posters are described as "Título restringido" followed by a
        // number, and the first one must show.
        compose.waitPlaying { compose.onAllNodesWithContentDescription("Título restringido 1").fetchSemanticsNodes().isNotEmpty() }
        // Turned off, the chip goes and the list is that of "Todos" again, with its curated rails.
        vm.setAdultEnabled(false, "")
        waitFor(AppLanguage.str(com.privonia.data.R.string.data_curated_top15_movies))
    }
}
