/*
 * Builds DlnaCast objects from two providers, one for the Android Context and one for
 * PlayerEngine. create only stores the providers. Each get call resolves both providers and passes
 * the results to newInstance, which calls the constructor, so nothing is resolved before get runs.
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
public final class DlnaCast_Factory implements Factory<DlnaCast> {
  private final Provider<Context> contextProvider;

  private final Provider<PlayerEngine> playerProvider;

  public DlnaCast_Factory(Provider<Context> contextProvider,
      Provider<PlayerEngine> playerProvider) {
    this.contextProvider = contextProvider;
    this.playerProvider = playerProvider;
  }

  @Override
  public DlnaCast get() {
    // Resolves the Context first and then the player, in constructor order, and returns a new
    // DlnaCast on every call.
    return newInstance(contextProvider.get(), playerProvider.get());
  }

  public static DlnaCast_Factory create(Provider<Context> contextProvider,
      Provider<PlayerEngine> playerProvider) {
    return new DlnaCast_Factory(contextProvider, playerProvider);
  }

  public static DlnaCast newInstance(Context context, PlayerEngine player) {
    return new DlnaCast(context, player);
  }
}
