package com.privonia.app.ui.common

import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView

// Smallest-width (dp) below which a non-TV device gets the phone layout.
const val TABLET_MIN_DP = 480

// True when the app runs on a television (Leanback / TV hardware). On TV
// we keep the D-pad navigation layout; every other form factor gets the
// touch layout. UI-only — nothing here touches network, downloads or playback.
fun isTvDevice(context: Context): Boolean {
    // A manual override in the "ui_mode" setting always wins. Read straight
    // from SharedPreferences so the detection here has no other dependency.
    when (context.getSharedPreferences("xt_settings", Context.MODE_PRIVATE)
        .getString("ui_mode", null)) {
        "tv" -> return true
        "touch" -> return false
    }
    // A missing UI mode service casts to null, so detection falls through to the Leanback feature
    // check instead of failing.
    val uiMode = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
    if (uiMode?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) return true
    val pm = context.packageManager
    // Either Leanback feature counts as TV, even when the current UI mode type is not television.
    return pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
        pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK_ONLY)
}

/** True when the UI should keep the TV (D-pad) layout. */
@Composable
fun isTvUi(): Boolean {
    val ctx = LocalContext.current
    // Keyed on the context, so a changed "ui_mode" setting only takes effect once the context
    // changes, such as after a recreate.
    return remember(ctx) { isTvDevice(ctx) }
}

/** True when the UI should use the phone (touch) layout — non-TV with a narrow smallest-width. */
@Composable
fun isPhoneUi(): Boolean = !isTvUi() && LocalConfiguration.current.smallestScreenWidthDp < TABLET_MIN_DP

/** True when the UI should use the tablet / foldable layout — non-TV with a wide smallest-width
 *  (≥ [TABLET_MIN_DP]). Mutually exclusive with [isPhoneUi]. */
@Composable
fun isTabletUi(): Boolean = !isTvUi() && LocalConfiguration.current.smallestScreenWidthDp >= TABLET_MIN_DP

/**
 * Locks the host activity's orientation while this composable is in
 * composition. Does nothing on non-phone layouts.
 *
 * @param allowLandscape when false (the default), pins portrait. When true,
 *   follows the device's orientation sensor. Ignored when [useSensor] is true.
 * @param useSensor when true, uses `SCREEN_ORIENTATION_SENSOR_LANDSCAPE`, so the
 *   screen stays in landscape and flips 180° following the device sensor.
 */
@Composable
fun PhoneOrientation(allowLandscape: Boolean = false, useSensor: Boolean = false) {
    // Returns before the effect, so tablet and TV layouts never request an orientation.
    if (!isPhoneUi()) return
    // Use the view's context rather than LocalContext to reach the host activity.
    val view = LocalView.current
    // useSensor is checked first, so it overrides allowLandscape.
    val orientation = when {
        useSensor -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        !allowLandscape -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        else -> ActivityInfo.SCREEN_ORIENTATION_SENSOR
    }
    // Keyed on the orientation value, so changed parameters request the new orientation again.
    DisposableEffect(orientation) {
        // If the view's context is not itself an Activity, the cast yields null and no orientation
        // is requested.
        val activity = view.context as? Activity
        activity?.requestedOrientation = orientation
        // The screen being entered locks before the one being left is disposed, so only the
        // latest lock is released, back to the unlocked orientation that phones start with.
        val lock = Any().also { orientationLock = it }
        onDispose {
            if (orientationLock === lock) activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }
}

private var orientationLock: Any? = null
