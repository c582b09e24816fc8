/*
 * Drives AccountGate in compose against StandInServer's account endpoint, with three checks.
 * Signed out, the login form replaces the gate's content. An empty password is refused locally. A
 * login the service refuses leaves AccountSession logged out and shows the expired message. setUp
 * runs in a set order: it starts the server and writes account_endpoint, then resets and
 * initialises AccountSession, and only then sets the content. Each test gets a new server and a
 * new Application.
 */
package com.privonia.app.account

import android.app.Application
import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.privonia.app.R
import com.privonia.domain.i18n.AppLanguage
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.StandInServer
import standin.baseUrl

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AccountGateTest {
    @get:Rule val compose = createComposeRule()
    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var server: HttpServer

    @Before fun setUp() {
        server = StandInServer.start()
        // AppLanguage.str fails its check until init has run, so init comes before anything
        // composes.
        AppLanguage.init(ctx)
        ctx.getSharedPreferences("xt_settings", Context.MODE_PRIVATE).edit()
            .putString("account_endpoint", "${server.baseUrl}/app").commit()
        // AccountSession keeps the first context it is given, and each test has a new Application.
        AccountSession::class.java.getDeclaredField("ctx").apply { isAccessible = true }.set(null, null)
        AccountSession.init(ctx)
        compose.setContent { AccountGate { Text("app content") } }
    }

    @After fun tearDown() = server.stop(0)

    /**
     * Labels come from resources, so the lookups follow the same strings the gate renders instead
     * of fixed text.
     */
    private fun text(id: Int) = ctx.getString(id)

    @Test fun signedOutGateShowsTheLoginFormInsteadOfTheApp() {
        compose.onNodeWithText(text(R.string.account_enter)).assertExists()
        compose.onNodeWithText("app content").assertDoesNotExist()
    }

    @Test fun emptyPasswordIsRefusedBeforeAnyRequest() {
        // Only the first field that accepts text input is filled, so the second stays empty and
        // the gate must refuse on its own.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("ana")
        compose.onNodeWithText(text(R.string.account_enter)).performClick()
        compose.onNodeWithText(text(R.string.account_err_empty)).assertExists()
        // No login started: the button never turned to "entering".
        compose.onNodeWithText(text(R.string.account_entering)).assertDoesNotExist()
    }

    @Test fun loginRefusedByTheServiceShowsTheReason() {
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("ana")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("secret")
        compose.onNodeWithText(text(R.string.account_enter)).performClick()
        // The refusal comes back over HTTP from StandInServer, so the test polls the semantics
        // tree for up to 15 s instead of asserting at once.
        compose.waitUntil(15_000) {
            compose.onAllNodesWithText(text(R.string.account_err_expired)).fetchSemanticsNodes().isNotEmpty()
        }
        assertTrue(AccountSession.state.value is AccountSession.State.LoggedOut)
        compose.onNodeWithText("app content").assertDoesNotExist()
    }
}
