/*
 * Checks that EngineDiag.report turns the engine's state fields into readable text, in two stages
 * on the same shared EngineDiag object. The first stage has no play URL and an error set, and
 * expects the "hung" wording, the last program and the error text. The second adds a URL, timings
 * and no error, and expects the "ok" wording with both timings.
 */
package com.privonia.data.session

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.privonia.data.R
import com.privonia.domain.i18n.AppLanguage
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EngineDiagTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test fun reportNamesTheEngineState() {
        // Initialised before any AppLanguage.str call, so the expected texts are built from the
        // same string resources as the report.
        AppLanguage.init(app)
        EngineDiag.lastPlayName = "pe_america"
        EngineDiag.lastPlayUrl = null
        // A null URL with -1 ms is the state of a program that never got its play URL.
        EngineDiag.playUrlMs = -1L
        EngineDiag.setLastError("sin play_url del SDK nativo (live)")
        val hung = EngineDiag.report(app)
        assertTrue(hung.contains(AppLanguage.str(R.string.data_diag_engine_hung)))
        assertTrue(hung.contains(AppLanguage.str(R.string.data_diag_last_program, "pe_america")))
        assertTrue(hung.contains("sin play_url del SDK nativo (live)"))

        EngineDiag.lastPlayUrl = "http://127.0.0.1:6001/live.m3u8"
        // The two timing resources take different arguments: the play URL time is passed as the
        // text "850 ms", the first byte as the number 1200.
        EngineDiag.playUrlMs = 850L
        EngineDiag.setFirstByteMs(1200L)
        // Cleared directly rather than through setLastError, so the second report has no error to
        // name.
        EngineDiag.lastError = null
        val ok = EngineDiag.report(app)
        assertTrue(ok.contains(AppLanguage.str(R.string.data_diag_engine_ok)))
        assertTrue(ok.contains(AppLanguage.str(R.string.data_diag_time_to_play_url, "850 ms")))
        assertTrue(ok.contains(AppLanguage.str(R.string.data_diag_first_byte_at, 1200L)))
    }
}
