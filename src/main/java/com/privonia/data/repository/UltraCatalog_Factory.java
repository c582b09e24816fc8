/*
 * Creates UltraCatalog objects for Dagger from an Android Context provider; get() resolves the
 * Context and passes it to newInstance, which calls the constructor.
 */
package com.privonia.data.repository;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class UltraCatalog_Factory implements Factory<UltraCatalog> {
  private final Provider<Context> contextProvider;

  public UltraCatalog_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public UltraCatalog get() {
    // No caching here: every call constructs a new catalog.
    return newInstance(contextProvider.get());
  }

  public static UltraCatalog_Factory create(Provider<Context> contextProvider) {
    return new UltraCatalog_Factory(contextProvider);
  }

  public static UltraCatalog newInstance(Context context) {
    return new UltraCatalog(context);
  }
}
