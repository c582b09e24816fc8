package com.privonia.app.ui

import android.app.Application
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.Looper
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import com.privonia.app.cast.DlnaCast
import com.privonia.app.ui.common.CastViewModel
import com.privonia.app.ui.common.EpgViewModel
import com.privonia.app.ui.common.FavoriteStore
import com.privonia.app.ui.common.ResumeStore
import com.privonia.app.ui.detail.DetailViewModel
import com.privonia.app.ui.home.HomeViewModel
import com.privonia.app.ui.home.RecentStore
import com.privonia.app.ui.live.LastLiveStore
import com.privonia.app.ui.vod.VodPlayerViewModel
import com.privonia.data.api.SlbApi
import com.privonia.data.futbol.FutbolSource
import com.privonia.data.repository.*
import com.privonia.data.rusia.RusiaSource
import com.privonia.domain.i18n.AppLanguage
import com.privonia.domain.usecase.PlayChannel
import com.privonia.domain.usecase.PlayVod
import com.privonia.player.ExoPlayerEngine
import com.sun.net.httpserver.HttpServer
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSurfaceView
import standin.DeviceDecoders
import standin.baseUrl

/**
 * The app's objects as its Hilt graph joins them, built by hand for the screen tests, with every
 * outside service pointed at the stand-in server. [vms] holds the view models that screens ask
 * for with hiltViewModel(): a plain owner has no Hilt factory, so they are found there.
 */
class UiApp(val app: Application, server: HttpServer) {
    val vms = object : ViewModelStoreOwner { override val viewModelStore = ViewModelStore() }

    init {
        AppLanguage.init(app)
        val url = server.baseUrl
        app.getSharedPreferences("xt_settings", 0).edit()
            .putString("slb_endpoint", "$url/portal").putString("tops_endpoint", "$url/tops?region=PE")
            .putString("epg_endpoint", "$url/epg").putString("futbol_endpoint", "$url/futbol")
            .putString("platforms_endpoint", "$url/platforms").putString("log_endpoint", "$url/logs")
            .putString("lamovie_endpoint", "$url/seed/lamovie_seed.json")
            .putString("pluto_endpoint", "$url/pluto").putString("ultra_endpoint", "$url/ultra").commit()
        SlbApi.setAndroidId("a1b2c3d4e5f60718")
        SlbApi.initDeviceIdentity(app)
        DeviceDecoders.register()
    }

    val vod by lazy { VodCatalog(app) }
    val player by lazy { ExoPlayerEngine(app) }
    private val pluto by lazy { PlutoStreamRepository(MundoStreamRepository(ArgentinaStreamRepository(
        RusiaStreamRepository(FutbolStreamRepository(RangerStreamRepository(app), FutbolSource()), RusiaSource()))), app) }
    val streams by lazy { FilmAppStreamRepository(app, PocketStreamRepository(LaMovieStreamRepository(UltraStreamRepository(pluto))), vod) }
    val playChannel by lazy { PlayChannel(streams, player) }
    val live by lazy { LiveCategoryCatalog(app, FutbolSource()) }
    val epg by lazy { EpgRepository(app) }
    val plutoEpg by lazy { PlutoEpgRepository(PlutoCatalog(app), pluto, epg) }

    fun <T : ViewModel> put(vm: T): T = ViewModelProvider(vms, object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST") override fun <V : ViewModel> create(modelClass: Class<V>) = vm as V
    })[vm.javaClass]

    val favorites by lazy { FavoriteStore(app) }
    val resume by lazy { ResumeStore(app) }
    val recents by lazy { RecentStore(app) }
    val lastLive by lazy { LastLiveStore(app) }

    fun detail(contentId: String) = DetailViewModel(SavedStateHandle(mapOf("contentId" to contentId)), vod, favorites, resume)

    fun vodPlayer(seriesId: String, programId: String) = VodPlayerViewModel(SavedStateHandle(mapOf("seriesId" to seriesId, "programId" to programId)),
        vod, PlayVod(streams, player), player, recents, resume, app)

    fun home() = HomeViewModel(epg, app, playChannel, vod, AdultCatalog(vod), live, MundoCatalog(app), PlutoCatalog(app),
        plutoEpg, UltraCatalog(app), player, recents, favorites, lastLive)

    // The guide that rememberEpg and EpgDot read, and the cast button's devices.
    init { put(EpgViewModel(epg, plutoEpg)); put(CastViewModel(DlnaCast(app, player))) }
}

/**
 * Waits for [cond] while the device's clock runs. The player's threads schedule their work on
 * Robolectric's fake clock, which compose's own waitUntil leaves still: here each poll moves the
 * main looper's clock 10 ms (compose's poll sleeps 10 ms real), so a stream resolves and plays.
 */
fun ComposeTestRule.waitPlaying(timeoutMs: Long = 30_000, cond: () -> Boolean) =
    waitUntil(timeoutMs) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); cond() }

/** Waits until a node on screen reads [text]. */
fun ComposeTestRule.waitForText(text: String) = waitUntil(30_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

/**
 * Stand-in of the device's video surface (`@Config(shadows = [PlayerSurface::class])`):
 * Robolectric's SurfaceView holder has no Surface and never reports one created; this one hands a
 * valid Surface to the holder's callbacks once the view is attached, as a device does.
 */
@Implements(SurfaceView::class)
class PlayerSurface : ShadowSurfaceView() {
    private val holder = object : FakeSurfaceHolder() {
        private val surface by lazy { object : Surface(SurfaceTexture(0)) { override fun isValid() = true } }
        override fun getSurface(): Surface = surface
        override fun getSurfaceFrame() = Rect(0, 0, 1280, 720)
    }

    @Implementation public override fun getHolder(): SurfaceHolder = holder

    @Implementation override fun onAttachedToWindow() {
        Handler(Looper.getMainLooper()).post { holder.callbacks.forEach { it.surfaceCreated(holder) } }
    }
}
