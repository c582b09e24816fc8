/*
 * Builds MundoViewModel instances for Dagger from providers of a PlayChannel, a MundoCatalog and a
 * CollapseStore. The providers are stored once when the factory is constructed. Each get() asks
 * all three providers again and passes their results through newInstance to the constructor.
 * Whether two ViewModels share a dependency therefore depends on how each provider is scoped, not
 * on this class.
 */
package com.privonia.app.ui.mundo;

import com.privonia.app.ui.live.CollapseStore;
import com.privonia.data.repository.MundoCatalog;
import com.privonia.domain.usecase.PlayChannel;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MundoViewModel_Factory implements Factory<MundoViewModel> {
  private final Provider<PlayChannel> playChannelProvider;

  private final Provider<MundoCatalog> catalogProvider;

  private final Provider<CollapseStore> collapseStoreProvider;

  public MundoViewModel_Factory(Provider<PlayChannel> playChannelProvider,
      Provider<MundoCatalog> catalogProvider, Provider<CollapseStore> collapseStoreProvider) {
    this.playChannelProvider = playChannelProvider;
    this.catalogProvider = catalogProvider;
    this.collapseStoreProvider = collapseStoreProvider;
  }

  @Override
  public MundoViewModel get() {
    // The providers are read in the constructor's argument order on every call, so each call makes
    // a new MundoViewModel and nothing is cached here.
    return newInstance(playChannelProvider.get(), catalogProvider.get(), collapseStoreProvider.get());
  }

  public static MundoViewModel_Factory create(Provider<PlayChannel> playChannelProvider,
      Provider<MundoCatalog> catalogProvider, Provider<CollapseStore> collapseStoreProvider) {
    return new MundoViewModel_Factory(playChannelProvider, catalogProvider, collapseStoreProvider);
  }

  public static MundoViewModel newInstance(PlayChannel playChannel, MundoCatalog catalog,
      CollapseStore collapseStore) {
    return new MundoViewModel(playChannel, catalog, collapseStore);
  }
}
