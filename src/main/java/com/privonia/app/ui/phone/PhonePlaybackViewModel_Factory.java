/*
 * Builds PhonePlaybackViewModel instances for Dagger from a single PlayerEngine provider. The
 * provider is stored at construction and only queried inside get().
 */
package com.privonia.app.ui.phone;

import com.privonia.domain.port.PlayerEngine;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PhonePlaybackViewModel_Factory implements Factory<PhonePlaybackViewModel> {
  private final Provider<PlayerEngine> playerProvider;

  public PhonePlaybackViewModel_Factory(Provider<PlayerEngine> playerProvider) {
    this.playerProvider = playerProvider;
  }

  @Override
  public PhonePlaybackViewModel get() {
    // Each call makes a new PhonePlaybackViewModel. Whether the PlayerEngine is shared between
    // them depends on the provider's scope.
    return newInstance(playerProvider.get());
  }

  public static PhonePlaybackViewModel_Factory create(Provider<PlayerEngine> playerProvider) {
    return new PhonePlaybackViewModel_Factory(playerProvider);
  }

  public static PhonePlaybackViewModel newInstance(PlayerEngine player) {
    return new PhonePlaybackViewModel(player);
  }
}
