/*
 * Builds LiveViewModel objects from three stored providers: a PlayChannel use case, a
 * LiveCategoryCatalog and a CollapseStore. The constructor and create() only keep the providers.
 * Each get() resolves all three and passes them to newInstance(), which holds the single
 * constructor call.
 */
package com.privonia.app.ui.live;

import com.privonia.data.repository.LiveCategoryCatalog;
import com.privonia.domain.usecase.PlayChannel;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LiveViewModel_Factory implements Factory<LiveViewModel> {
  private final Provider<PlayChannel> playChannelProvider;

  private final Provider<LiveCategoryCatalog> categoryCatalogProvider;

  private final Provider<CollapseStore> collapseStoreProvider;

  public LiveViewModel_Factory(Provider<PlayChannel> playChannelProvider,
      Provider<LiveCategoryCatalog> categoryCatalogProvider,
      Provider<CollapseStore> collapseStoreProvider) {
    this.playChannelProvider = playChannelProvider;
    this.categoryCatalogProvider = categoryCatalogProvider;
    this.collapseStoreProvider = collapseStoreProvider;
  }

  @Override
  public LiveViewModel get() {
    // Providers are asked in constructor-parameter order on every call, so each call builds a
    // fresh view model. An exception from any provider stops construction and reaches the caller.
    return newInstance(playChannelProvider.get(), categoryCatalogProvider.get(), collapseStoreProvider.get());
  }

  public static LiveViewModel_Factory create(Provider<PlayChannel> playChannelProvider,
      Provider<LiveCategoryCatalog> categoryCatalogProvider,
      Provider<CollapseStore> collapseStoreProvider) {
    return new LiveViewModel_Factory(playChannelProvider, categoryCatalogProvider, collapseStoreProvider);
  }

  public static LiveViewModel newInstance(PlayChannel playChannel,
      LiveCategoryCatalog categoryCatalog, CollapseStore collapseStore) {
    return new LiveViewModel(playChannel, categoryCatalog, collapseStore);
  }
}
