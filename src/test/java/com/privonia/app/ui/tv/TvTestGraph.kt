/*
 * Builds by hand the objects a TV screen test needs, with every remote endpoint pointed at the one
 * server URL it is given. Kotlin runs the init block and the property initializers in the order
 * they are declared. So the endpoints are committed to "xt_settings" before the player, catalogs
 * or repositories below are created. The stream repositories are nested so that each wraps the
 * next, from RangerStreamRepository on the inside out to FilmAppStreamRepository. home() then
 * builds a fresh HomeViewModel from the shared player, catalog, guide and stores.
 */
package com.privonia.app.ui.tv

import android.content.Context
import com.privonia.app.ui.common.FavoriteStore
import com.privonia.app.ui.home.HomeViewModel
import com.privonia.app.ui.home.RecentStore
import com.privonia.app.ui.live.LastLiveStore
import com.privonia.data.futbol.FutbolSource
import com.privonia.data.repository.*
import com.privonia.data.rusia.RusiaSource
import com.privonia.domain.usecase.PlayChannel
import com.privonia.player.ExoPlayerEngine

/** The app's objects joined by hand as its (not built) Hilt module joins them, every service on [url]. */
class TvTestGraph(val ctx: Context, url: String) {
    init {
        // The apply here is Kotlin's scope function on the editor; commit() then writes the values
        // at once, not in the background.
        ctx.getSharedPreferences("xt_settings", 0).edit().apply {
            for (name in listOf("pluto", "ultra", "futbol", "rusia")) putString("${name}_endpoint", "$url/$name")
            putString("slb_endpoint", "$url/portal").putString("tops_endpoint", "$url/tops?region=PE")
            putString("epg_endpoint", "$url/epg").putString("platforms_endpoint", "$url/platforms")
            putString("log_endpoint", "$url/logs").putString("lamovie_endpoint", "$url/seed/lamovie_seed.json")
            // The subs endpoint takes the bare url, with no path added.
            putString("pocket_api_endpoint", "$url/pocket").putString("subs_endpoint", url)
        }.commit()
    }
    val player = ExoPlayerEngine(ctx)
    val vodCatalog = VodCatalog(ctx)
    private val futbol = FutbolSource()
    /**
     * The single futbol source is passed both to this chain and to LiveCategoryCatalog in home().
     */
    val streams = FilmAppStreamRepository(
        ctx,
        PocketStreamRepository(LaMovieStreamRepository(UltraStreamRepository(PlutoStreamRepository(
            MundoStreamRepository(ArgentinaStreamRepository(RusiaStreamRepository(
                FutbolStreamRepository(RangerStreamRepository(ctx), futbol), RusiaSource()))), ctx)))),
        vodCatalog,
    )
    val recents = RecentStore(ctx)
    private val epg = EpgRepository(ctx)
    private val pluto = PlutoCatalog(ctx)

    /**
     * Each call builds a new view model. PlutoEpgRepository gets its own second chain of stream
     * repositories rather than streams, but it shares epg and pluto with the rest.
     */
    fun home() = HomeViewModel(
        epg, ctx, PlayChannel(streams, player), vodCatalog, AdultCatalog(vodCatalog),
        LiveCategoryCatalog(ctx, futbol), MundoCatalog(ctx), pluto,
        PlutoEpgRepository(pluto, PlutoStreamRepository(MundoStreamRepository(ArgentinaStreamRepository(
            RusiaStreamRepository(FutbolStreamRepository(RangerStreamRepository(ctx), futbol), RusiaSource()))), ctx), epg),
        UltraCatalog(ctx), player, recents, FavoriteStore(ctx), LastLiveStore(ctx),
    )
}
