/*
 * Builds FilmAppStreamRepository from three values: a Context, a PocketStreamRepository passed as
 * delegate, and a VodCatalog. get() reads the three providers in that order and passes them to the
 * constructor through newInstance. The same VodCatalog type also feeds AdultCatalog_Factory, so
 * both are built from whatever VodCatalog the graph provides.
 */
package com.privonia.data.repository;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class FilmAppStreamRepository_Factory implements Factory<FilmAppStreamRepository> {
  private final Provider<Context> contextProvider;

  private final Provider<PocketStreamRepository> delegateProvider;

  private final Provider<VodCatalog> vodCatalogProvider;

  public FilmAppStreamRepository_Factory(Provider<Context> contextProvider,
      Provider<PocketStreamRepository> delegateProvider,
      Provider<VodCatalog> vodCatalogProvider) {
    this.contextProvider = contextProvider;
    this.delegateProvider = delegateProvider;
    this.vodCatalogProvider = vodCatalogProvider;
  }

  @Override
  public FilmAppStreamRepository get() {
    // The argument order must stay context, delegate, catalog, matching the constructor. All three
    // providers are read again on each call.
    return newInstance(contextProvider.get(), delegateProvider.get(), vodCatalogProvider.get());
  }

  public static FilmAppStreamRepository_Factory create(Provider<Context> contextProvider,
      Provider<PocketStreamRepository> delegateProvider,
      Provider<VodCatalog> vodCatalogProvider) {
    return new FilmAppStreamRepository_Factory(contextProvider, delegateProvider, vodCatalogProvider);
  }

  public static FilmAppStreamRepository newInstance(Context context, PocketStreamRepository delegate,
      VodCatalog vodCatalog) {
    return new FilmAppStreamRepository(context, delegate, vodCatalog);
  }
}
