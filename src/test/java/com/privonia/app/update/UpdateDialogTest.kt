/*
 * Checks that the update dialog appears once a check finds a newer, mandatory release, and that it
 * offers no way to postpone it. The dialog is composed before the check runs. It must therefore
 * react to the updater's state changing, not just show the state it found at first composition.
 * The state is reset to Idle by reflection because the updater is a single object shared by every
 * test in the run.
 */
package com.privonia.app.update

import android.app.Application
import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.privonia.app.R
import com.privonia.domain.i18n.AppLanguage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.StandInServer
import standin.baseUrl

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UpdateDialogTest {
    @get:Rule val compose = createComposeRule()
    private val ctx = ApplicationProvider.getApplicationContext<Application>()

    @Test fun checkFindingANewerReleaseShowsTheDialog() {
        val server = StandInServer.start()
        AppLanguage.init(ctx)
        ctx.getSharedPreferences("xt_settings", Context.MODE_PRIVATE).edit()
            .putString("update_endpoint", "${server.baseUrl}/update").commit()
        // The updater's private flow is set back to Idle, so a release left over from an earlier
        // test cannot show the dialog.
        @Suppress("UNCHECKED_CAST")
        (AppUpdater::class.java.getDeclaredField("_state").apply { isAccessible = true }
            .get(null) as MutableStateFlow<AppUpdater.State>).value = AppUpdater.State.Idle
        // The dialog is on screen before the check, starting from Idle.
        compose.setContent { UpdateDialog() }
        // The check must report true, meaning a newer release was found.
        assertEquals(true, runBlocking { AppUpdater.checkNow(ctx) })
        // The server is stopped before the asserts, so what the dialog shows must come from the
        // state already held.
        server.stop(0)
        compose.onNodeWithText(ctx.getString(R.string.update_required)).assertExists()
        // The release's name and version must appear as one text node.
        compose.onNodeWithText("EpicTV 2.0.0").assertExists()
        // Mandatory: no way to put it off.
        compose.onNodeWithText(ctx.getString(R.string.update_later)).assertDoesNotExist()
    }
}
