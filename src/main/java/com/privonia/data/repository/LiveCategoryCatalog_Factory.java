/*
 * Builds LiveCategoryCatalog from an Android Context and a FutbolSource, both read from providers.
 * FutbolStreamRepository_Factory also receives FutbolSource, so the live category catalog and the
 * futbol stream repository depend on the same source type.
 */
package com.privonia.data.repository;

import android.content.Context;

import com.privonia.data.futbol.FutbolSource;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LiveCategoryCatalog_Factory implements Factory<LiveCategoryCatalog> {
  private final Provider<Context> contextProvider;

  private final Provider<FutbolSource> futbolProvider;

  public LiveCategoryCatalog_Factory(Provider<Context> contextProvider,
      Provider<FutbolSource> futbolProvider) {
    this.contextProvider = contextProvider;
    this.futbolProvider = futbolProvider;
  }

  @Override
  public LiveCategoryCatalog get() {
    // The Context provider is read first and the FutbolSource provider second. This order matches
    // the constructor's parameters, and both are read again on every call.
    return newInstance(contextProvider.get(), futbolProvider.get());
  }

  public static LiveCategoryCatalog_Factory create(Provider<Context> contextProvider,
      Provider<FutbolSource> futbolProvider) {
    return new LiveCategoryCatalog_Factory(contextProvider, futbolProvider);
  }

  public static LiveCategoryCatalog newInstance(Context context, FutbolSource futbol) {
    return new LiveCategoryCatalog(context, futbol);
  }
}
