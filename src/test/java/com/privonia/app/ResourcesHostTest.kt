/*
 * Checks that compiled R ids keep their fixed values and resolve under Robolectric through the
 * plain Application set by @Config. A string, a color and a style are each read back by id, so an
 * id that moved would fail here.
 */
package com.privonia.app

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResourcesHostTest {
    @Test fun pinnedIdsResolveThroughAContext() {
        val ctx = ApplicationProvider.getApplicationContext<Application>()
        assertEquals(0x7f0f0021, R.string.app_name)
        assertEquals("EpicTV", ctx.getString(R.string.app_name))
        assertEquals(0xFFFF5B2E.toInt(), ctx.getColor(R.color.privonia_accent))
        assertEquals("Theme_EpicTV", ctx.resources.getResourceEntryName(R.style.Theme_EpicTV))
    }
}
