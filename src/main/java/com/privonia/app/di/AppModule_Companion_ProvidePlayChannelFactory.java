/*
 * Supplies PlayChannel by delegating to AppModule.Companion.providePlayChannel, using a
 * StreamRepository and a PlayerEngine taken from providers. Each get call resolves both providers
 * and routes the values through the static providePlayChannel. Callers that already have both
 * dependencies can call that static method directly. Wrapping the result in
 * checkNotNullFromProvides makes a null from the module method fail at this point instead of
 * reaching consumers.
 */
package com.privonia.app.di;

import com.privonia.domain.port.PlayerEngine;
import com.privonia.domain.port.StreamRepository;
import com.privonia.domain.usecase.PlayChannel;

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
public final class AppModule_Companion_ProvidePlayChannelFactory implements Factory<PlayChannel> {
  private final Provider<StreamRepository> streamsProvider;

  private final Provider<PlayerEngine> playerProvider;

  public AppModule_Companion_ProvidePlayChannelFactory(Provider<StreamRepository> streamsProvider,
      Provider<PlayerEngine> playerProvider) {
    this.streamsProvider = streamsProvider;
    this.playerProvider = playerProvider;
  }

  @Override
  public PlayChannel get() {
    // Resolves the stream repository before the player, matching the parameter order of the module
    // method.
    return providePlayChannel(streamsProvider.get(), playerProvider.get());
  }

  public static AppModule_Companion_ProvidePlayChannelFactory create(
      Provider<StreamRepository> streamsProvider, Provider<PlayerEngine> playerProvider) {
    return new AppModule_Companion_ProvidePlayChannelFactory(streamsProvider, playerProvider);
  }

  public static PlayChannel providePlayChannel(StreamRepository streams, PlayerEngine player) {
    // Rejects a null return immediately, so PlayChannel consumers never receive null from this
    // binding.
    return Preconditions.checkNotNullFromProvides(AppModule.Companion.providePlayChannel(streams, player));
  }
}
