/*
 * Checks the order in which ChooseMuxAudioFunction picks a muxed audio track. A track the user
 * selected in the engine comes first, then the stored "audio_pref" language (Spanish when none is
 * stored), then index 0.
 */
package com.privonia.player

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.privonia.domain.i18n.AppLanguage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ChooseMuxAudioTest {
    @Test fun theUsersPickThenTheStoredLanguageThenTheFirstTrack() {
        val ctx = ApplicationProvider.getApplicationContext<Application>()
        AppLanguage.init(ctx)
        val engine = ExoPlayerEngine(ctx)
        val choose = ChooseMuxAudioFunction(engine)
        // No stored preference: Spanish.
        assertEquals(1, choose(listOf("eng", "spa")))
        ctx.getSharedPreferences("xt_settings", 0).edit().putString("audio_pref", "en").commit()
        // The stored "en" matches the label "English".
        assertEquals(1, choose(listOf("spa", "English")))
        // When no label matches, the first track is chosen.
        assertEquals(0, choose(listOf("fre", "ger")))
        // Choosing alone leaves the engine's mux index at 0.
        assertEquals(0, engine.muxAudioIndex())
        engine.selectAudioTrack(1)
        // The selection takes effect only once the main looper has run.
        shadowOf(Looper.getMainLooper()).idle()
        // The user's pick, 1, wins even though no label matches.
        assertEquals(1, choose(listOf("fre", "ger")))
    }
}
