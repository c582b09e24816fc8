package com.privonia.app.ui

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import com.privonia.app.cast.DlnaCast
import com.privonia.app.ui.common.CastViewModel
import com.privonia.app.ui.common.EpgViewModel
import com.privonia.app.ui.common.FavoriteStore
import com.privonia.app.ui.common.ResumeStore
import com.privonia.app.ui.home.HomeViewModel
import com.privonia.app.ui.home.RecentStore
import com.privonia.app.ui.live.LastLiveStore
import com.privonia.data.api.SlbApi
import com.privonia.data.futbol.FutbolSource
import com.privonia.data.repository.*
import com.privonia.data.rusia.RusiaSource
import com.privonia.domain.i18n.AppLanguage
import com.privonia.domain.usecase.PlayChannel
import com.privonia.player.ExoPlayerEngine
import com.sun.net.httpserver.HttpServer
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
            .putString("lamovie_endpoint", "$url/seed/lamovie_seed.json").commit()
        SlbApi.setAndroidId("a1b2c3d4e5f60718")
        SlbApi.initDeviceIdentity(app)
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

    fun home() = HomeViewModel(epg, app, playChannel, vod, AdultCatalog(vod), live, MundoCatalog(app), PlutoCatalog(app),
        plutoEpg, UltraCatalog(app), player, recents, favorites, lastLive)

    // The guide that rememberEpg and EpgDot read, and the cast button's devices.
    init { put(EpgViewModel(epg, plutoEpg)); put(CastViewModel(DlnaCast(app, player))) }
}
