/*
 * Renders HomeScreen with a HomeViewModel from UiApp and checks the hero and the section rails. It
 * also checks that a favourite added through a detail view model appears under the favourites tab,
 * and the code rules of setAdultEnabled. Finally, it checks that choosing English in settings is
 * saved and shows once the content is set again.
 */
package com.privonia.app.ui.home

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.test.core.app.ApplicationProvider
import com.privonia.app.R
import com.privonia.app.ui.UiApp
import com.privonia.app.ui.waitForText
import com.privonia.domain.i18n.AppLanguage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w2560dp-h3000dp")
class HomeScreenTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val server = StandInServer.start()
    private val ui = UiApp(ApplicationProvider.getApplicationContext(), server)

    @After fun stop() = server.stop(0)

    /**
     * The six screen callbacks are no-ops; ui.vms supplies the view models the screen asks for.
     */
    private fun show(vm: HomeViewModel) = compose.setContent {
        CompositionLocalProvider(LocalViewModelStoreOwner provides ui.vms) { HomeScreen({}, {}, {}, {}, {}, {}, vm) }
    }

    @Test fun showsTheHeroAndTheSectionRails() {
        show(ui.home())
        // The hero is the first banner; the rails carry the sections' titles.
        compose.waitForText(AppLanguage.str(R.string.home_more_info))
        compose.waitForText("Misión Océano")
        // Each section title shows twice: its tab and its rail.
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Anime").fetchSemanticsNodes().size >= 2 }
        assertTrue(compose.onAllNodesWithText("Series").fetchSemanticsNodes().size >= 2)
    }

    @Test fun aFavouriteAddedOnTheDetailShowsInFavourites() {
        val home = ui.home()
        show(home)
        compose.waitForText("Misión Océano")
        // The detail view model writes to the same FavoriteStore instance that home() was given.
        ui.detail("1002").toggleFavorite()
        compose.onNodeWithText(HomeTab.FAVORITOS.title).performClick()
        compose.waitForText("La Última Frontera")
    }

    @Test fun theParentalCodeIsCreatedThenAWrongOneIsRefused() {
        val home = ui.home()
        assertFalse(home.setAdultEnabled(true, "12"))     // too short to become the code
        // The first accepted code, four characters here, becomes the one that later attempts are
        // checked against.
        assertTrue(home.setAdultEnabled(true, "4321"))
        assertTrue(home.setAdultEnabled(false, ""))       // turning off needs no code
        // With 4321 set, 1234 is refused.
        assertFalse(home.setAdultEnabled(true, "1234"))
        // A refused attempt leaves the adult setting off.
        assertFalse(home.adultEnabled.value)
        assertTrue(home.setAdultEnabled(true, "4321"))
    }

    @Test fun theLanguagePickerSwitchesTheTexts() {
        // Starts in Spanish so that the settings tab reads Ajustes.
        AppLanguage.set(ui.app, "es")
        val home = ui.home()
        show(home)
        compose.onNodeWithText("Ajustes").performClick()
        compose.onNodeWithText("English").performClick()
        // The choice is stored as the language tag en.
        assertEquals("en", AppLanguage.preference(ui.app))
        // The activity is recreated; its screen comes back in English.
        compose.runOnUiThread {
            // Setting the content again on the activity stands for its recreation and reuses the
            // same view model.
            compose.activity.setContent { CompositionLocalProvider(LocalViewModelStoreOwner provides ui.vms) { HomeScreen({}, {}, {}, {}, {}, {}, home) } }
        }
        compose.waitForText("Settings")
    }
}
