/*
 * Builds PlutoViewModel instances for Dagger from providers of a PlayChannel, a PlutoCatalog and a
 * CollapseStore. The providers are stored when the factory is constructed. Each get() resolves all
 * three again and passes them through newInstance to the constructor. Whether ViewModels share a
 * dependency depends on each provider's scope, not on this class.
 */
package com.privonia.app.ui.pluto;

import com.privonia.app.ui.live.CollapseStore;
import com.privonia.data.repository.PlutoCatalog;
import com.privonia.domain.usecase.PlayChannel;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PlutoViewModel_Factory implements Factory<PlutoViewModel> {
  private final Provider<PlayChannel> playChannelProvider;

  private final Provider<PlutoCatalog> catalogProvider;

  private final Provider<CollapseStore> collapseStoreProvider;

  public PlutoViewModel_Factory(Provider<PlayChannel> playChannelProvider,
      Provider<PlutoCatalog> catalogProvider, Provider<CollapseStore> collapseStoreProvider) {
    this.playChannelProvider = playChannelProvider;
    this.catalogProvider = catalogProvider;
    this.collapseStoreProvider = collapseStoreProvider;
  }

  @Override
  public PlutoViewModel get() {
    // The providers are read in constructor-argument order on every call, so each call yields a
    // new PlutoViewModel and nothing is cached here.
    return newInstance(playChannelProvider.get(), catalogProvider.get(), collapseStoreProvider.get());
  }

  public static PlutoViewModel_Factory create(Provider<PlayChannel> playChannelProvider,
      Provider<PlutoCatalog> catalogProvider, Provider<CollapseStore> collapseStoreProvider) {
    return new PlutoViewModel_Factory(playChannelProvider, catalogProvider, collapseStoreProvider);
  }

  public static PlutoViewModel newInstance(PlayChannel playChannel, PlutoCatalog catalog,
      CollapseStore collapseStore) {
    return new PlutoViewModel(playChannel, catalog, collapseStore);
  }
}
