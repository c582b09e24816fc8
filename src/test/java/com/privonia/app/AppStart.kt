package com.privonia.app

import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import standin.StandInServer
import standin.baseUrl

/**
 * The README's start command: starts the app as Android does (PrivoNiaApp, then MainActivity through
 * the Hilt components) with the stand-in server running and the settings pointed at it, runs the
 * main looper a few seconds, writes the screen to target/start-<device>.png and prints its texts.
 * `mvn -o test -Dtest='AppStart#tv'` (or #phone, #tablet). Not a test: CI does not run it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test @Config(qualifiers = "w960dp-h540dp-land-television-xhdpi") fun tv() = start("tv")
    @Test @Config(qualifiers = "w411dp-h891dp-port-xxhdpi") fun phone() = start("phone")
    @Test @Config(qualifiers = "w1280dp-h800dp-land-xhdpi") fun tablet() = start("tablet")

    private fun start(device: String) {
        val server = StandInServer.start()
        try {
            pointAtStandIns(ApplicationProvider.getApplicationContext(), server.baseUrl)
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // The fake clock moves in small steps with real time between, so the app's threads run too.
            repeat(300) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); Thread.sleep(10) }
            val view = activity.window.decorView
            val png = File("target/start-$device.png").apply { parentFile.mkdirs() }
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screen (${view.width}x${view.height}) written to ${png.absolutePath}; texts on screen:")
            screenTexts(activity).forEach { println("  $it") }
        } finally {
            server.stop(0)
        }
    }
}

/**
 * Points every outside service of the app at the stand-in server, through the app's own settings, and
 * gives Robolectric's UiModeManager the configuration's mode type (it stays normal on a television
 * configuration otherwise), as a device's host does.
 */
fun pointAtStandIns(ctx: Context, url: String) {
    shadowOf(ctx.getSystemService(UiModeManager::class.java)).setCurrentModeType(ctx.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK)
    ctx.getSharedPreferences("xt_settings", Context.MODE_PRIVATE).edit().apply {
        for (name in listOf("pluto", "ultra", "futbol", "rusia", "epg", "platforms", "update", "lamovie_api", "modocine", "filmapp_api")) {
            putString("${name}_endpoint", "$url/${name.removeSuffix("_api")}")
        }
        putString("account_endpoint", "$url/app").putString("slb_endpoint", "$url/portal")
        putString("tops_endpoint", "$url/tops?region=PE").putString("log_endpoint", "$url/logs")
        putString("lamovie_endpoint", "$url/seed/lamovie_seed.json").putString("pocket_endpoint", "$url/seed/pocket_seed.json")
        putString("pocket_api_endpoint", "$url/pocket")
        // The seeds' direct stream URLs (Mundo, Argentina, MovieBox) name the stand-in's own paths.
        for (name in listOf("subs", "mundo", "argentina")) putString("${name}_endpoint", url)
    }.commit()
}

/** The texts that the activity's compose content shows, in layout order. */
fun screenTexts(activity: Activity): List<String> {
    fun roots(v: View): List<ViewRootForTest> = when {
        v is ViewRootForTest -> listOf(v)
        v is ViewGroup -> (0 until v.childCount).flatMap { roots(v.getChildAt(it)) }
        else -> emptyList()
    }
    fun texts(n: SemanticsNode): List<String> =
        (n.config.getOrNull(SemanticsProperties.EditableText)?.let { listOf(it.text) }
            ?: n.config.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty()) + n.children.flatMap(::texts)
    return roots(activity.window.decorView).flatMap { texts(it.semanticsOwner.unmergedRootSemanticsNode) }.filter { it.isNotBlank() }
}
