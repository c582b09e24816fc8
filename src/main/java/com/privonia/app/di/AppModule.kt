/*
 * Builds the app's singleton Hilt graph: interfaces are bound to concrete implementations, and the
 * player is configured before it is shared. providePlayer installs callbacks on the
 * ExoPlayerEngine that forward playback progress and seeks to RangerNative. Each callback is gated
 * by isRangerChannel, which checks the engine's current channel id every time it fires.
 * PlayChannel and PlayVod then share the same repository and player.
 */
package com.privonia.app.di

import com.privonia.data.futbol.FutbolSource
import com.privonia.data.repository.ArgentinaStreamRepository
import com.privonia.data.repository.FilmAppCatalog
import com.privonia.data.repository.FilmAppStreamRepository
import com.privonia.data.repository.LaMovieStreamRepository
import com.privonia.data.repository.MundoStreamRepository
import com.privonia.data.repository.PlutoStreamRepository
import com.privonia.data.repository.PocketStreamRepository
import com.privonia.data.repository.UltraStreamRepository
import com.privonia.data.rusia.RusiaSource
import com.privonia.data.session.FixedSessionSigner
import com.privonia.data.session.RangerNative
import com.privonia.data.session.SessionSigner
import com.privonia.domain.port.PlayerEngine
import com.privonia.domain.port.StreamRepository
import com.privonia.domain.usecase.PlayChannel
import com.privonia.domain.usecase.PlayVod
import com.privonia.player.ExoPlayerEngine

import dagger.Binds
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
abstract class AppModule {

    /**
     * Every StreamRepository injection, including the ones given to PlayChannel and PlayVod, gets
     * the single FilmAppStreamRepository instance.
     */
    @Binds
    @Singleton
    abstract fun bindStreams(impl: FilmAppStreamRepository): StreamRepository

    @Binds
    @Singleton
    abstract fun bindSigner(impl: FixedSessionSigner): SessionSigner

    companion object {
        /**
         * The callbacks are installed once, when the singleton is created, and re-check the
         * channel each time they fire. Millisecond values are integer-divided to seconds, so 2999
         * ms is reported as 2.
         */
        @Provides
        @Singleton
        fun providePlayer(engine: ExoPlayerEngine): PlayerEngine {
            // Cada tick y cada seek de la reproducción se reportan al módulo nativo de Ranger.
            engine.playbackTicker = { posMs, bufferedMs ->
                if (isRangerChannel(engine)) RangerNative.playBuffer(0, posMs / 1000, bufferedMs / 1000)
            }
            engine.seekReporter = { posMs ->
                if (isRangerChannel(engine)) {
                    RangerNative.seek(0, engine.currentChannelId().orEmpty(), posMs / 1000)
                    // A seek produces two calls in this order: first the new position, then a
                    // seekTo player operation.
                    RangerNative.playerOperation(0, "seekTo", "")
                }
            }
            return engine
        }

        // Solo se reportan al módulo de Ranger los canales que no pertenecen a las otras
        // fuentes (fútbol, rusia, filmAPP, Pocket, Argentina, Mundo, Pluto, Ultra, LaMovie).
        private fun isRangerChannel(engine: ExoPlayerEngine): Boolean {
            // A null or empty id returns false, so nothing is reported while no channel is set.
            val id = engine.currentChannelId()?.takeIf { it.isNotEmpty() } ?: return false
            // Any id that none of the nine source checks claims counts as a Ranger channel.
            return !FutbolSource.isFutbolPlayCode(id) &&
                !RusiaSource.isRusiaPlayCode(id) &&
                !FilmAppCatalog.isFilmAppPlayCode(id) &&
                !PocketStreamRepository.isPocketPlayCode(id) &&
                !ArgentinaStreamRepository.isArgPlayCode(id) &&
                !MundoStreamRepository.isMundoPlayCode(id) &&
                !PlutoStreamRepository.isPlutoPlayCode(id) &&
                !UltraStreamRepository.isUltraPlayCode(id) &&
                !LaMovieStreamRepository.isLaMoviePlayCode(id)
        }

        @Provides
        @Singleton
        fun providePlayChannel(streams: StreamRepository, player: PlayerEngine) =
            PlayChannel(streams, player)

        @Provides
        @Singleton
        fun providePlayVod(streams: StreamRepository, player: PlayerEngine) =
            PlayVod(streams, player)
    }
}
