/*
 * Checks under Robolectric that the Mundo screen switches its list between grouping by country and
 * grouping by genre. Each test instance starts its own server and UiApp and stops the server
 * afterwards. The view model is built from UiApp's play channel, a MundoCatalog and a
 * CollapseStore, and the screen is composed with ui.vms as the view-model store owner. Every step
 * after a click waits up to 30 s for the new grouping to show.
 */
package com.privonia.app.ui.mundo

import android.app.Application
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.test.core.app.ApplicationProvider
import com.privonia.app.R
import com.privonia.app.ui.UiApp
import com.privonia.app.ui.live.CollapseStore
import com.privonia.data.repository.MundoCatalog
import com.privonia.domain.i18n.AppLanguage
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w1280dp-h1600dp")
class MundoScreenTest {
    @get:Rule val compose = createComposeRule()
    private val server = StandInServer.start()
    private val ui = UiApp(ApplicationProvider.getApplicationContext(), server)

    @After fun stop() = server.stop(0)

    /**
     * Counts the semantics nodes with this text, so a check can ask for exactly one or for none at
     * all.
     */
    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size

    @Test fun switchesBetweenCountryAndGenreGroups() {
        val vm = MundoViewModel(ui.playChannel, MundoCatalog(ui.app), CollapseStore(ui.app))
        compose.setContent {
            CompositionLocalProvider(LocalViewModelStoreOwner provides ui.vms) { MundoScreen(onPlay = {}, goBack = {}, model = vm) }
        }
        compose.waitUntil(30_000) { count("México") == 1 }
        compose.onNodeWithText(AppLanguage.str(R.string.mundo_group_genre)).performClick()
        // After the genre group is chosen, "Noticias" must show once and "México" must be gone,
        // which shows the country list was replaced rather than added to.
        compose.waitUntil(30_000) { count("Noticias") == 1 && count("México") == 0 }
        compose.onNodeWithText(AppLanguage.str(R.string.mundo_group_country)).performClick()
        compose.waitUntil(30_000) { count("México") == 1 && count("Noticias") == 0 }
    }
}
