package com.privonia.app

import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import com.privonia.app.account.AccountSession
import com.privonia.app.ui.waitPlaying
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.StandInServer
import standin.baseUrl

/** The app started as Android starts it, with its own PrivoNiaApp and the Hilt components. */
@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {
    // Keeps compose's frame loop running in every test of the process, as in XtNavGraphTest.
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var server: HttpServer

    @Before fun setUp() {
        server = StandInServer.start()
        pointAtStandIns(ApplicationProvider.getApplicationContext(), server.baseUrl)
    }

    @After fun tearDown() = server.stop(0)

    // Signed out (the sign-in stand-in refuses everyone), the gate shows the login form, not the app.
    private fun startShowsTheLoginForm() {
        Robolectric.buildActivity(MainActivity::class.java).use { app ->
            val activity = app.setup().get()
            compose.waitPlaying(10_000) { activity.getString(R.string.account_enter) in screenTexts(activity) }
            assertTrue(AccountSession.state.value is AccountSession.State.LoggedOut)
            // Leaving the app stops the TV receiver and frees its port for the tests after this one.
            activity.finish()
        }
        // The closed window's recomposer ends on the main looper; other compose tests wait for it.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test @Config(qualifiers = "w960dp-h540dp-land-television") fun tvStartShowsTheLoginForm() = startShowsTheLoginForm()

    @Test @Config(qualifiers = "w411dp-h891dp-port") fun phoneStartShowsTheLoginForm() = startShowsTheLoginForm()
}
