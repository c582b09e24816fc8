/*
 * Runs an EpicReceiver over a FakePlayer on its fixed port and drives it with EpicSender's calls.
 * It checks that pause, seek and volume reach the player and that status reports the player's
 * position, duration and paused flag.
 */
package com.privonia.app.cast

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.privonia.domain.port.PlayerProgress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EpicReceiverTest {
    @Test fun receiverAnswersInfoStatusAndTheSendersControls() {
        val player = FakePlayer().apply { progress.value = PlayerProgress(4000, 60000) }
        val receiver = EpicReceiver(ApplicationProvider.getApplicationContext(), player)
        receiver.start()
        try {
            val base = "http://127.0.0.1:${EpicReceiver.PORT}"
            // names() keeps only the bases that answer, so the base on port 1 is left out.
            assertEquals(setOf(base), EpicSender.names(listOf(base, "http://127.0.0.1:1")).keys)
            runBlocking { EpicSender.pause(base); EpicSender.seek(base, 5000); EpicSender.volume(base, 0.25f) }
            // Controls reach the player asynchronously, so the test polls instead of asserting at
            // once.
            waitFor { player.paused && player.seeks == listOf(5000L) && player.volume.value == 0.25f }
            val status = runBlocking { EpicSender.status(base) }!!
            assertEquals(4000, status.positionMs)
            assertEquals(60000, status.durationMs)
            assertTrue(status.getBoolean("paused"))
            runBlocking { EpicSender.resume(base) }
            waitFor { !player.paused }
        } finally {
            // Stopping in finally frees the fixed port for other tests.
            receiver.stop()
        }
    }
}
