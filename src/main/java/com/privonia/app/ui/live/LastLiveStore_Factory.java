/*
 * Builds a LastLiveStore from a Context fetched from the stored provider on every get() call.
 * newInstance() is the only place the store is constructed, and callers can use it directly with a
 * Context.
 */
package com.privonia.app.ui.live;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LastLiveStore_Factory implements Factory<LastLiveStore> {
  private final Provider<Context> contextProvider;

  public LastLiveStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public LastLiveStore get() {
    return newInstance(contextProvider.get());
  }

  public static LastLiveStore_Factory create(Provider<Context> contextProvider) {
    return new LastLiveStore_Factory(contextProvider);
  }

  public static LastLiveStore newInstance(Context context) {
    return new LastLiveStore(context);
  }
}
