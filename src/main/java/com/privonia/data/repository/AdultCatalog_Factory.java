/*
 * Builds AdultCatalog with a VodCatalog as its only input. The VodCatalog is taken from the
 * provider at the moment get() is called.
 */
package com.privonia.data.repository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AdultCatalog_Factory implements Factory<AdultCatalog> {
  private final Provider<VodCatalog> vodCatalogProvider;

  public AdultCatalog_Factory(Provider<VodCatalog> vodCatalogProvider) {
    this.vodCatalogProvider = vodCatalogProvider;
  }

  @Override
  public AdultCatalog get() {
    // The provider is read here rather than in the constructor, so an AdultCatalog is built around
    // whatever VodCatalog is current at this call.
    return newInstance(vodCatalogProvider.get());
  }

  public static AdultCatalog_Factory create(Provider<VodCatalog> vodCatalogProvider) {
    return new AdultCatalog_Factory(vodCatalogProvider);
  }

  public static AdultCatalog newInstance(VodCatalog vodCatalog) {
    return new AdultCatalog(vodCatalog);
  }
}
