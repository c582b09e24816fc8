package com.privonia.app.ui.tv

import android.app.Application
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performKeyPress
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.pressKey
import androidx.test.core.app.ApplicationProvider
import com.privonia.app.R
import com.privonia.app.ui.home.RecentKind
import com.privonia.data.seed.VodItem
import com.privonia.domain.i18n.AppLanguage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestName
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.StandInServer
import standin.baseUrl

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w1280dp-h1600dp-television")
class TvHomeScreenTest {
    @get:Rule val compose = createComposeRule()
    @get:Rule val test = TestName()
    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    private val server = StandInServer.start()
    private val graph by lazy { TvTestGraph(ctx, server.baseUrl) }
    private val model by lazy { graph.home() }
    private var opened = mutableListOf<String>()

    @Before fun setUp() {
        AppLanguage.init(ctx)
        // A recent of an earlier play, stored before the home opens: one stored later goes in above
        // the row that the home's list keeps first, out of view. Elsewhere its row would take the
        // home's first focus from the rail.
        if (test.methodName == "holdingOkOnARecentRemovesIt") graph.recents.addVod(VodItem("9001", "Recuerdo"), RecentKind.MOVIE)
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
    // Focus entering the rail lands on the selected entry (INICIO): the remote goes down from there.
    private fun open(dest: TvDest) =
        rail(TvDest.INICIO).focus().press(List(TvDest.entries.filter { it != TvDest.ADULT }.indexOf(dest)) { down } + listOf(ok))
    private fun shown(desc: String) = compose.onAllNodesWithContentDescription(desc).fetchSemanticsNodes().isNotEmpty()
    // Waits with the screen's clock running, so that its delays and debounces go on.
    private fun waitFor(cond: () -> Boolean) = compose.waitUntil(30_000) { compose.mainClock.advanceTimeByFrame(); cond() }
    // Lets a screen's delayed first focus land before the remote moves it.
    private fun settle() = compose.mainClock.advanceTimeBy(5_000)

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

    @Test fun holdingOkOnARecentRemovesIt() {
        waitFor { shown("Recuerdo") }
        settle()
        // A held key comes again with a repeat count above zero.
        compose.onNodeWithContentDescription("Recuerdo").focus().performKeyPress(androidx.compose.ui.input.key.KeyEvent(
            android.view.KeyEvent(0, 0, android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_DPAD_CENTER, 1)))
        waitFor { !shown("Recuerdo") }
        assertEquals(emptyList<Any>(), graph.recents.items.value)
    }

    @Test fun theScoreFilterPanelNarrowsTheGrid() {
        open(TvDest.MOVIES)
        waitFor { shown("Cometa") }
        settle()
        compose.onNodeWithText("IMDb").focus().press(listOf(ok))
        // The panel opens on "all scores"; three rows down is 7+.
        compose.onNodeWithText(s(R.string.filter_all_scores)).press(List(3) { down } + listOf(ok))
        waitFor { !shown("Cometa") }
        assertEquals(true, shown("Horizonte Azul"))
    }

    @Test fun searchFindsATitle() {
        open(TvDest.SEARCH)
        compose.onNode(hasSetTextAction()).performTextInput("frontera")
        waitFor { shown("La Última Frontera") }
        assertEquals(false, shown("Misión Océano"))
    }

    @Test fun settingsChangeTheSubtitleSizeAndTheUiSize() {
        open(TvDest.SETTINGS)
        settle()
        compose.onNodeWithText("2x").focus().press(listOf(ok))
        compose.onNodeWithText("80%").focus().press(listOf(ok))
        assertEquals(3, model.subtitleSize.value)
        assertEquals(2, TvUiScale.index.value)
    }

    @Test fun thePinUnlocksAdult() {
        open(TvDest.SETTINGS)
        settle()
        rail(TvDest.ADULT).assertDoesNotExist()
        compose.onNodeWithText(s(R.string.tv_disable_filter)).focus().press(listOf(ok))
        settle()
        compose.onNode(hasSetTextAction()).performTextInput("2468")
        compose.onNode(hasSetTextAction()).performImeAction()
        rail(TvDest.ADULT).assertExists()
    }
}
