/*
 * Drives the app updater through its download, permission and install steps, with the release
 * served by a local HTTP server. Before each test, setUp points "update_endpoint" at that server.
 * It then resets the updater's private state flow to Idle by reflection, because the updater is a
 * single object for the whole run. Last, it requires checkNow to return true, so each test starts
 * with a release on offer. One test follows start, NeedsPermission, onResume, ReadyToInstall and
 * install. The other shows that later() leaves a mandatory offer in place.
 */
package com.privonia.app.update

import android.app.Application
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import com.privonia.domain.i18n.AppLanguage
import com.sun.net.httpserver.HttpServer
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.StandInServer
import standin.baseUrl

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppUpdaterTest {
    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var server: HttpServer

    @Before fun setUp() {
        server = StandInServer.start()
        // The language is set up before any check runs.
        AppLanguage.init(ctx)
        ctx.getSharedPreferences("xt_settings", Context.MODE_PRIVATE).edit()
            .putString("update_endpoint", "${server.baseUrl}/update").commit()
        // AppUpdater is one object for the whole run: each test starts with no release offered.
        @Suppress("UNCHECKED_CAST")
        (AppUpdater::class.java.getDeclaredField("_state").apply { isAccessible = true }
            .get(null) as MutableStateFlow<AppUpdater.State>).value = AppUpdater.State.Idle
        // Both tests rely on checkNow leaving an Available state behind.
        assertEquals(true, runBlocking { AppUpdater.checkNow(ctx) })
    }

    @After fun tearDown() = server.stop(0)

    @Test fun downloadAsksForThePermissionThenInstallStartsTheInstaller() {
        AppUpdater.start(ctx)
        // With the install permission not yet granted, the download stops at NeedsPermission. The
        // wait is capped at 15 s.
        runBlocking { withTimeout(15_000) { AppUpdater.state.first { it is AppUpdater.State.NeedsPermission } } }
        // Back from the settings screen with the permission granted.
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        // onResume receives a real, fully set-up activity. The assert right after it shows the
        // move to ReadyToInstall happens within the call, with no wait.
        AppUpdater.onResume(Robolectric.buildActivity(ComponentActivity::class.java).setup().get())
        assertTrue(AppUpdater.state.value is AppUpdater.State.ReadyToInstall)
        // install() starts an activity, and the shadow context records it instead of launching
        // anything.
        AppUpdater.install(ctx)
        // nextStartedActivity takes the intent that install() just started.
        val intent = shadowOf(ctx).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The data URI's authority must be the app's update authority, not a plain file path.
        assertEquals("com.privonia.app.updates", intent.data?.authority)
        // The downloaded cache file must match the file the server served, byte for byte.
        assertArrayEquals(
            File(StandInServer.dataDir, "update/epictv-2.0.0.apk").readBytes(),
            File(ctx.cacheDir, "updates/update.apk").readBytes(),
        )
    }

    @Test fun laterOnAMandatoryReleaseDoesNothing() {
        // This cast fails unless setUp left a release on offer.
        val offered = AppUpdater.state.value as AppUpdater.State.Available
        assertTrue(offered.release.mandatory)
        AppUpdater.later()
        // The offer stays the same value, so a mandatory release cannot be put off.
        assertEquals(offered, AppUpdater.state.value)
    }
}
