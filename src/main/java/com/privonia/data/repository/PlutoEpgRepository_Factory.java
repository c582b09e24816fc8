/*
 * Builds PlutoEpgRepository from three parts: a PlutoCatalog, a PlutoStreamRepository and an
 * EpgRepository. get() reads the three providers in constructor order and passes the results to
 * newInstance. Elsewhere in the graph, PlutoCatalog_Factory and EpgRepository_Factory each build
 * their type from a Context, so a Context reaches this repository through two separate paths.
 */
package com.privonia.data.repository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PlutoEpgRepository_Factory implements Factory<PlutoEpgRepository> {
  private final Provider<PlutoCatalog> catalogProvider;

  private final Provider<PlutoStreamRepository> streamsProvider;

  private final Provider<EpgRepository> epgProvider;

  public PlutoEpgRepository_Factory(Provider<PlutoCatalog> catalogProvider,
      Provider<PlutoStreamRepository> streamsProvider, Provider<EpgRepository> epgProvider) {
    this.catalogProvider = catalogProvider;
    this.streamsProvider = streamsProvider;
    this.epgProvider = epgProvider;
  }

  @Override
  public PlutoEpgRepository get() {
    // Catalog, streams and guide are read in that order on every call, so each call returns a new
    // repository built from the providers' current values.
    return newInstance(catalogProvider.get(), streamsProvider.get(), epgProvider.get());
  }

  public static PlutoEpgRepository_Factory create(Provider<PlutoCatalog> catalogProvider,
      Provider<PlutoStreamRepository> streamsProvider, Provider<EpgRepository> epgProvider) {
    return new PlutoEpgRepository_Factory(catalogProvider, streamsProvider, epgProvider);
  }

  public static PlutoEpgRepository newInstance(PlutoCatalog catalog, PlutoStreamRepository streams,
      EpgRepository epg) {
    return new PlutoEpgRepository(catalog, streams, epg);
  }
}
