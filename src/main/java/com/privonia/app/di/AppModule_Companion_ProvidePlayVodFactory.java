/*
 * Supplies PlayVod through AppModule.Companion.providePlayVod, in the same shape as the
 * PlayChannel factory: the same two inputs, a StreamRepository and a PlayerEngine. create stores
 * the providers. Each get call resolves them and passes the values through the static
 * providePlayVod, which guards the module's return value with checkNotNullFromProvides.
 */
package com.privonia.app.di;

import com.privonia.domain.port.PlayerEngine;
import com.privonia.domain.port.StreamRepository;
import com.privonia.domain.usecase.PlayVod;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation",
    "nullness:initialization.field.uninitialized"
})
public final class AppModule_Companion_ProvidePlayVodFactory implements Factory<PlayVod> {
  private final Provider<StreamRepository> streamsProvider;

  private final Provider<PlayerEngine> playerProvider;

  public AppModule_Companion_ProvidePlayVodFactory(Provider<StreamRepository> streamsProvider,
      Provider<PlayerEngine> playerProvider) {
    this.streamsProvider = streamsProvider;
    this.playerProvider = playerProvider;
  }

  @Override
  public PlayVod get() {
    // Resolves both providers again on each call. Whether the repository or player objects are
    // shared depends on how those providers are bound.
    return providePlayVod(streamsProvider.get(), playerProvider.get());
  }

  public static AppModule_Companion_ProvidePlayVodFactory create(
      Provider<StreamRepository> streamsProvider, Provider<PlayerEngine> playerProvider) {
    return new AppModule_Companion_ProvidePlayVodFactory(streamsProvider, playerProvider);
  }

  public static PlayVod providePlayVod(StreamRepository streams, PlayerEngine player) {
    // A null return from the module method throws here instead of being handed to PlayVod users.
    return Preconditions.checkNotNullFromProvides(AppModule.Companion.providePlayVod(streams, player));
  }
}
