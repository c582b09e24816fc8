/*
 * Creates ExoPlayerEngine objects for Dagger from an Android Context provider; get() resolves the
 * Context each time and passes it to newInstance, which calls the constructor.
 */
package com.privonia.player;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ExoPlayerEngine_Factory implements Factory<ExoPlayerEngine> {
  private final Provider<Context> contextProvider;

  public ExoPlayerEngine_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ExoPlayerEngine get() {
    // Not cached, so every call yields a separate engine.
    return newInstance(contextProvider.get());
  }

  public static ExoPlayerEngine_Factory create(Provider<Context> contextProvider) {
    return new ExoPlayerEngine_Factory(contextProvider);
  }

  public static ExoPlayerEngine newInstance(Context context) {
    return new ExoPlayerEngine(context);
  }
}
