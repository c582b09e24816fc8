package com.privonia.app.ui.tv

import android.app.Application
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.pressKey
import androidx.test.core.app.ApplicationProvider
import com.privonia.app.R
import com.privonia.domain.i18n.AppLanguage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.StandInServer
import standin.baseUrl

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "television")
class TvHomeScreenTest {
    @get:Rule val compose = createComposeRule()
    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    private val server = StandInServer.start()
    private val graph by lazy { TvTestGraph(ctx, server.baseUrl) }
    private val model by lazy { graph.home() }
    private var opened = mutableListOf<String>()

    @Before fun setUp() {
        AppLanguage.init(ctx)
        compose.setContent {
            TvHomeScreen({ opened += "ch:$it" }, { opened += "vod:$it" }, { opened += "live" }, { opened += "adult" },
                { opened += "mundo" }, { opened += "pluto" }, { opened += "ultra" }, {}, { opened += "exit" }, model)
        }
    }

    @After fun tearDown() = server.stop(0)

    private fun s(id: Int) = ctx.getString(id)
    private fun SemanticsNodeInteraction.focus() = performSemanticsAction(SemanticsActions.RequestFocus)
    // Key is a value class, so no vararg: the remote presses come as a list.
    @OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
    private fun SemanticsNodeInteraction.press(keys: List<Key>) = performKeyInput { keys.forEach { pressKey(it) } }
    private val down = Key.DirectionDown
    private val ok = Key.DirectionCenter
    private val back = Key.Back
    private fun rail(dest: TvDest) = compose.onNodeWithContentDescription(s(dest.labelRes))

    @Test fun railOpensEachPanelAndBackGoesRailThenInicioThenExitDialog() {
        rail(TvDest.INICIO).focus().press(listOf(down, ok))
        assertEquals(listOf("live"), opened)
        // LIVE → SEARCH (ADULT is hidden): the search panel opens and takes the focus.
        rail(TvDest.LIVE).press(List(9) { down } + listOf(ok))
        compose.onNodeWithText(s(R.string.tv_search_hint)).assertExists()
        compose.onNodeWithText(s(R.string.tv_search_placeholder)).press(listOf(back))
        // Back from the panel lands on the rail, on SEARCH: two down is SETTINGS.
        rail(TvDest.SEARCH).press(listOf(down, down, ok))
        compose.onNodeWithText(s(R.string.tv_pref_audio)).assertExists()
        rail(TvDest.SETTINGS).press(listOf(back, back))
        compose.onNodeWithText(s(R.string.tv_pref_audio)).assertDoesNotExist()
        rail(TvDest.INICIO).press(listOf(back))
        // OK on Cancel closes the exit dialog.
        compose.onNodeWithText(s(R.string.tv_exit_title)).assertExists()
        compose.onNodeWithText(s(R.string.tv_cancel)).focus().press(listOf(ok))
        compose.onNodeWithText(s(R.string.tv_exit_title)).assertDoesNotExist()
    }
}
