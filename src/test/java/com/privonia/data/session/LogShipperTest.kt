package com.privonia.data.session

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.privonia.data.R
import com.privonia.domain.i18n.AppLanguage
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.LogRoutes
import standin.StandInServer
import standin.baseUrl

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LogShipperTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A fresh server for each test instance, stopped with no delay after the test.
     */
    private val server = StandInServer.start()
    /**
     * The callback can be called from another thread, so a blocking queue hands each result to the
     * test thread.
     */
    private val results = LinkedBlockingQueue<String>()

    @Before fun start() { AppLanguage.init(app); LogRoutes.received.clear() }
    @After fun stop() = server.stop(0)

    private fun endpoint(url: String) =
        app.getSharedPreferences("xt_settings", 0).edit().putString("log_endpoint", "$url/logs").commit()

    @Test fun shippedReportArrivesWithTheRecordedLines() {
        LogRecorder.previousFile(app).writeText("a\n")
        LogRecorder.currentFile(app).writeText("b\nc\n")
        endpoint(server.baseUrl)
        LogShipper.ship(app, "manual") { results.put(it) }
        // The count 3 matches the three lines a, b and c across the two log files.
        assertTrue(results.poll(30, TimeUnit.SECONDS)!!.startsWith(AppLanguage.str(R.string.data_logship_sent, "1", 3)))
        val report = LogRoutes.received.single()
        assertEquals("manual", report.getString("reason"))
        // Lines of the previous file come before those of the current file.
        assertEquals(listOf("a", "b", "c"), (0 until 3).map { report.getJSONArray("lines").getString(it) })
        assertTrue(report.getString("diag").contains(AppLanguage.str(R.string.data_diag_last_error, AppLanguage.str(R.string.data_diag_no))))
    }

    @Test fun reportKeptWhileTheServiceIsDownIsSentFirstLater() {
        // Starting and at once stopping a server gives an address with nothing listening, so the
        // send fails with ConnectException.
        val down = StandInServer.start().also { it.stop(0) }
        endpoint(down.baseUrl)
        LogShipper.ship(app, "caída") { results.put(it) }
        assertTrue(results.poll(30, TimeUnit.SECONDS)!!.startsWith(AppLanguage.str(R.string.data_logship_failed, "ConnectException")))
        val pending = File(app.filesDir, "pending_logs")
        // The failed report is kept as exactly one file.
        assertEquals(1, pending.list()!!.size)

        endpoint(server.baseUrl)
        LogShipper.schedule(app)
        val deadline = System.currentTimeMillis() + 30_000
        // schedule sends in the background, so this polls every 100 ms for up to 30 s until two
        // reports have arrived.
        while (LogRoutes.received.size < 2 && System.currentTimeMillis() < deadline) Thread.sleep(100)
        // The kept "caída" report arrives first, then the new one with reason "arranque".
        assertEquals(listOf("caída", "arranque"), LogRoutes.received.map { it.getString("reason") })
        assertEquals(0, pending.list()!!.size)
        // The next report carries the failure of the one before.
        assertTrue(LogRoutes.received[1].getString("diag").startsWith("Envío anterior FALLÓ: 'caída'"))
    }
}
