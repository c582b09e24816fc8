/*
 * Builds UltraViewModel objects by taking one value from each of four providers and passing them
 * to the view model's constructor. get() reads the providers in the same order as the
 * constructor's parameters. newInstance does the same construction from values the caller already
 * holds, with no providers involved.
 */
package com.privonia.app.ui.ultra;

import android.content.Context;

import com.privonia.app.ui.live.CollapseStore;
import com.privonia.data.repository.UltraCatalog;
import com.privonia.domain.usecase.PlayChannel;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class UltraViewModel_Factory implements Factory<UltraViewModel> {
  private final Provider<PlayChannel> playChannelProvider;

  private final Provider<UltraCatalog> catalogProvider;

  private final Provider<CollapseStore> collapseStoreProvider;

  private final Provider<Context> contextProvider;

  public UltraViewModel_Factory(Provider<PlayChannel> playChannelProvider,
      Provider<UltraCatalog> catalogProvider, Provider<CollapseStore> collapseStoreProvider,
      Provider<Context> contextProvider) {
    this.playChannelProvider = playChannelProvider;
    this.catalogProvider = catalogProvider;
    this.collapseStoreProvider = collapseStoreProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public UltraViewModel get() {
    // Each call asks all four providers again, so every call returns a new view model. Whether two
    // view models share a play channel, catalog, collapse store or context depends on what those
    // providers return.
    return newInstance(playChannelProvider.get(), catalogProvider.get(), collapseStoreProvider.get(), contextProvider.get());
  }

  public static UltraViewModel_Factory create(Provider<PlayChannel> playChannelProvider,
      Provider<UltraCatalog> catalogProvider, Provider<CollapseStore> collapseStoreProvider,
      Provider<Context> contextProvider) {
    return new UltraViewModel_Factory(playChannelProvider, catalogProvider, collapseStoreProvider, contextProvider);
  }

  /**
   * The arguments must be in the constructor's order. This path bypasses the providers, so the
   * caller is responsible for every argument.
   */
  public static UltraViewModel newInstance(PlayChannel playChannel, UltraCatalog catalog,
      CollapseStore collapseStore, Context context) {
    return new UltraViewModel(playChannel, catalog, collapseStore, context);
  }
}
