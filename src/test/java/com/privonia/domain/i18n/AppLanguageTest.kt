/*
 * Checks the in-app language choice. After applyLanguage, AppLanguage.str, wrapped contexts and
 * overrideConfig all follow the chosen language. With the "auto" preference, wrap returns the same
 * context and overrideConfig is an empty Configuration, so text follows the system locale.
 * Applying the language already in use does not recreate an activity, and every string resource of
 * the three modules resolves to non-blank text in es, en and ru.
 */
package com.privonia.domain.i18n

import android.app.Application
import android.content.res.Configuration
import androidx.activity.ComponentActivity
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.privonia.app.R
import com.privonia.app.ui.common.applyLanguage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppLanguageTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before fun start() = AppLanguage.init(app)

    @Test fun chosenLanguageAppliesToWrappedContextsAndStr() {
        applyLanguage(app, "en")
        // str and a wrapped context must give the same text for the chosen language.
        assertEquals("Sending to TV…", AppLanguage.str(R.string.cast_sending_to_fmt, "TV"))
        assertEquals("Sending to TV…", AppLanguage.wrap(app).getString(R.string.cast_sending_to_fmt, "TV"))
        applyLanguage(app, "ru")
        assertEquals("Отправка на TV…", AppLanguage.str(R.string.cast_sending_to_fmt, "TV"))
        assertEquals("ru", AppLanguage.current(app))
        assertEquals(Locale("ru"), AppLanguage.overrideConfig(app).locales[0])
    }

    @Test @Config(qualifiers = "es")
    fun autoFollowsTheSystemLocale() {
        assertEquals("auto", AppLanguage.preference(app))
        // Under "auto" the very same context object comes back, not a new one.
        assertSame(app, AppLanguage.wrap(app))
        assertEquals("Enviando a TV…", AppLanguage.str(R.string.cast_sending_to_fmt, "TV"))
        // An empty Configuration means no override.
        assertEquals(Configuration(), AppLanguage.overrideConfig(app))
    }

    @Test fun rechoosingTheCurrentLanguageChangesNothing() {
        ActivityScenario.launch(ComponentActivity::class.java).use { scenario ->
            var first: ComponentActivity? = null
            // Applying "en" here recreates the activity, so the next onActivity sees a different
            // instance.
            scenario.onActivity { first = it; applyLanguage(it, "en") }
            var second: ComponentActivity? = null
            scenario.onActivity { second = it }
            assertNotSame(first, second)
            // Applying "en" again while it is already in use must keep the current instance.
            scenario.onActivity { applyLanguage(it, "en") }
            scenario.onActivity { assertSame(second, it) }
        }
    }

    @Test fun everyStringIdResolvesInTheThreeLanguages() {
        val ids = listOf(R.string::class.java, com.privonia.data.R.string::class.java, com.privonia.player.R.string::class.java)
            .flatMap { c -> c.fields.map { it.name to it.getInt(null) } }
        for (code in listOf("es", "en", "ru")) {
            // One context per locale, independent of the language chosen in the app.
            val ctx = app.createConfigurationContext(Configuration().apply { setLocale(Locale(code)) })
            // The message names the language and the string id that failed.
            for ((name, id) in ids) assertTrue("$code/$name", ctx.getString(id).isNotBlank())
        }
    }
}
