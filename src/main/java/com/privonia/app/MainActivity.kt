package com.privonia.app

import android.app.PictureInPictureParams
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.Rational
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.lifecycle.lifecycleScope
import com.privonia.app.account.AccountSession
import com.privonia.app.cast.DlnaCast
import com.privonia.app.cast.EpicReceiver
import com.privonia.app.ui.common.CastDialogHost
import com.privonia.app.ui.common.Pip
import com.privonia.app.ui.common.isTvDevice
import com.privonia.app.ui.common.rememberInPip
import com.privonia.app.ui.home.RecentKind
import com.privonia.app.ui.home.RecentStore
import com.privonia.app.ui.navigation.PrivoNiaApp
import com.privonia.app.ui.theme.PrivoNiaTheme
import com.privonia.app.ui.tv.TvScaledContent
import com.privonia.app.update.AppUpdater
import com.privonia.app.update.UpdateDialog
import com.privonia.domain.i18n.AppLanguage
import com.privonia.domain.port.PlayerEngine
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

@AndroidEntryPoint
class MainActivity : Hilt_MainActivity() {
    @Inject lateinit var cast: DlnaCast

    // EPIC+ receiver; only started on TV.
    @Inject lateinit var receiver: EpicReceiver

    @Inject lateinit var player: PlayerEngine

    @Inject lateinit var recent: RecentStore

    /** The app has its own language picker — apply the override to the Activity context
     *  (see [AppLanguage]) so `stringResource()` resolves the chosen locale. */
    override fun attachBaseContext(newBase: android.content.Context) {
        super.attachBaseContext(newBase)
        // Must follow super.attachBaseContext and run before resources are first read; applying an
        // override configuration after that throws.
        applyOverrideConfiguration(AppLanguage.overrideConfig(newBase))
    }

    // TV platform profile: resolved once per Activity.
    internal val tvDevice by lazy { isTvDevice(this) }

    // Picture-in-picture: supported on phones/tablets (never TV) on API 26+.
    private val pipSupported by lazy {
        // Lazy, so packageManager is only queried after the Activity is attached.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !tvDevice &&
            packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
    }
    private var wasInPip = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // One account-loss gate for the whole app: reacts to the player even when it is
        // collapsed to the bottom bar, where no player screen is composed.
        watchPlaybackForAccount()
        // Keep the screen on while the Activity is shown.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Fixed landscape on TV and on large handsets. Sensor landscape, so the screen
        // can still flip upside-down.
        if (isTvDevice(this) || resources.configuration.smallestScreenWidthDp >= 480) {
            // For example, a 600 dp tablet is locked to landscape, while a 411 dp phone can still
            // rotate.
            requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }

        // Tells the PiP state whether a cast is currently active.
        com.privonia.app.ui.common.Pip.isCasting = { cast.castingTo.value != null }

        // A receiver start failure is logged and must not stop the Activity from starting.
        if (tvDevice) runCatching { receiver.start() }.onFailure { Log.w("EpicReceiver", "start", it) }
        // PiP auto-enter only while playing locally, not while casting.
        if (pipSupported) {
            lifecycleScope.launch {
                // Re-evaluated whenever either flow changes; auto-enter is allowed only while
                // playing locally with no cast target.
                combine(com.privonia.app.ui.common.Pip.playing, cast.castingTo) { playing, device ->
                    playing && device == null
                }.collect { updatePipParams(it) }
            }
        }
        enableEdgeToEdge()
        setContent {
            PrivoNiaTheme {
                val config = LocalConfiguration.current
                // Real PiP mode or the in-app PiP state.
                val inPip = rememberInPip() || isInPictureInPictureMode
                // Last configuration seen outside PiP; kept while in PiP.
                val fullConfig = remember { arrayOf(config) }
                // A plain array holder, so writing it never triggers recomposition; while in PiP
                // the app keeps laying out against the full-size configuration instead of the
                // small window.
                if (!inPip) fullConfig[0] = config
                TvScaledContent(tvDevice) {
                    CompositionLocalProvider(
                        LocalConfiguration provides if (inPip) fullConfig[0] else config,
                    ) {
                        PrivoNiaApp()
                    }
                    // Full-screen dialogs only outside PiP.
                    if (!inPip) {
                        UpdateDialog()
                        CastDialogHost()
                    }
                }
            }
        }
    }

    /**
     * Reads the current values at the moment of leaving rather than relying on the last collected
     * state.
     */
    private fun canEnterPip(): Boolean = pipSupported && com.privonia.app.ui.common.Pip.playing.value && cast.castingTo.value == null

    /** setAutoEnterEnabled needs API 31+; on exactly 26–30 we enter PiP manually in [onUserLeaveHint]. */
    private fun updatePipParams(autoEnter: Boolean) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val builder = android.app.PictureInPictureParams.Builder()
            .setAspectRatio(Rational(16, 9))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setAutoEnterEnabled(autoEnter).setSeamlessResizeEnabled(true)
        }
        // Any exception is swallowed, so a rejected params update never crashes the Activity.
        runCatching { setPictureInPictureParams(builder.build()) }
    }

    /**
     * Home/Recents while streaming: enter PiP manually on 26–30; 31+ does it via auto-enter.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Inclusive range: API 26 through 30, where auto-enter is unavailable.
        if (Build.VERSION.SDK_INT in Build.VERSION_CODES.O..30 && canEnterPip()) {
            runCatching {
                enterPictureInPictureMode(android.app.PictureInPictureParams.Builder().setAspectRatio(Rational(16, 9)).build())
            }
        }
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: android.content.res.Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        if (isInPictureInPictureMode) wasInPip = true
        com.privonia.app.ui.common.Pip.setInPip(isInPictureInPictureMode)
    }

    /** Closing the PiP window pauses the stream unless it is being cast. */
    override fun onStop() {
        super.onStop()
        // Only set while in PiP and cleared by every onResume, so reaching onStop with it still
        // true means the PiP window was dismissed rather than expanded back to full screen.
        if (wasInPip) {
            wasInPip = false
            com.privonia.app.ui.common.Pip.closed()
            if (cast.castingTo.value == null) player.pause()
        }
    }

    /**
     * Polls the player every 15 s at app level and reports playback to [AccountSession];
     * stops the player while the account is interrupted.
     */
    private fun watchPlaybackForAccount() {
        lifecycleScope.launch {
            // No playback is reported once the player has been idle for two beats.
            var inactiveBeats = 0
            while (true) {
                val playing = player.currentChannelId() != null &&
                    (player.videoReady.value || player.buffering.value)
                val interruption = com.privonia.app.account.AccountSession.interruption.value
                // While another session holds the account, local playback is stopped and nothing
                // is reported; the idle count is left unchanged.
                if (playing && interruption != null) {
                    player.stop()
                } else if (playing) {
                    inactiveBeats = 0
                    // With no recent item, playback is reported under the live label and kind.
                    val last = recent.items.value.firstOrNull()
                    com.privonia.app.account.AccountSession.onPlayback(
                        last?.label ?: getString(R.string.home_kind_live),
                        when (last?.kind) {
                            null, com.privonia.app.ui.home.RecentKind.LIVE -> "live"
                            com.privonia.app.ui.home.RecentKind.SERIES -> "series"
                            else -> "movie"
                        },
                    ) { player.stop() }
                } else {
                    // The first idle beat reports nothing, so a short gap such as a channel switch
                    // is not reported as stopped; from the second beat on, "nothing playing" is
                    // reported every 15 s.
                    inactiveBeats++
                    if (inactiveBeats >= 2) {
                        com.privonia.app.account.AccountSession.onPlayback(null, "live") { }
                    }
                }
                // The delay comes last, so the first check runs as soon as the Activity is
                // created.
                delay(15_000)
            }
        }
    }

    override fun onDestroy() {
        // On a real exit (not a configuration change), report that nothing is playing.
        if (isFinishing) com.privonia.app.account.AccountSession.onPlayback(null, "live") { }
        // End any active cast.
        if (isFinishing) cast.end()
        if (isFinishing && tvDevice) receiver.stop()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Expanding PiP back to full screen resumes the Activity, so clearing here keeps a later
        // ordinary stop from pausing playback.
        wasInPip = false
        com.privonia.app.update.AppUpdater.onResume(this)
        // Foreground update check, only when one is due.
        com.privonia.app.update.AppUpdater.checkIfDue(this)
        // Re-check the session on every return to foreground: a login on another device
        // may have landed while backgrounded.
        com.privonia.app.account.AccountSession.refresh()
    }
}
