/*
 * Exposes the PlayerEngine interface by passing an ExoPlayerEngine from its provider to
 * AppModule.Companion.providePlayer. get resolves the engine and goes through the static
 * providePlayer, which rejects a null result with checkNotNullFromProvides.
 */
package com.privonia.app.di;

import com.privonia.domain.port.PlayerEngine;
import com.privonia.player.ExoPlayerEngine;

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
public final class AppModule_Companion_ProvidePlayerFactory implements Factory<PlayerEngine> {
  private final Provider<ExoPlayerEngine> engineProvider;

  public AppModule_Companion_ProvidePlayerFactory(Provider<ExoPlayerEngine> engineProvider) {
    this.engineProvider = engineProvider;
  }

  @Override
  public PlayerEngine get() {
    return providePlayer(engineProvider.get());
  }

  public static AppModule_Companion_ProvidePlayerFactory create(
      Provider<ExoPlayerEngine> engineProvider) {
    return new AppModule_Companion_ProvidePlayerFactory(engineProvider);
  }

  public static PlayerEngine providePlayer(ExoPlayerEngine engine) {
    // The declared return type is the PlayerEngine port. The factories shown here that take a
    // player request that interface, not the concrete engine class.
    return Preconditions.checkNotNullFromProvides(AppModule.Companion.providePlayer(engine));
  }
}
