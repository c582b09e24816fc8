/*
 * Builds EpicReceiver objects from a Context provider and a PlayerEngine provider. Only get
 * resolves the providers. It passes both values to the static newInstance, which invokes the
 * constructor.
 */
package com.privonia.app.cast;

import android.content.Context;

import com.privonia.domain.port.PlayerEngine;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class EpicReceiver_Factory implements Factory<EpicReceiver> {
  private final Provider<Context> contextProvider;

  private final Provider<PlayerEngine> playerProvider;

  public EpicReceiver_Factory(Provider<Context> contextProvider,
      Provider<PlayerEngine> playerProvider) {
    this.contextProvider = contextProvider;
    this.playerProvider = playerProvider;
  }

  @Override
  public EpicReceiver get() {
    // Builds a fresh receiver on each call. Any sharing of a single EpicReceiver has to happen in
    // whatever holds this factory, not here.
    return newInstance(contextProvider.get(), playerProvider.get());
  }

  public static EpicReceiver_Factory create(Provider<Context> contextProvider,
      Provider<PlayerEngine> playerProvider) {
    return new EpicReceiver_Factory(contextProvider, playerProvider);
  }

  // Callers that already hold a Context and a player can use this directly and skip the providers.
  public static EpicReceiver newInstance(Context context, PlayerEngine player) {
    return new EpicReceiver(context, player);
  }
}
