/*
 * Builds HomeViewModel objects from fourteen stored providers: catalogs, EPG repositories, a
 * Context, a player, a play-channel use case and several stores. The constructor and create() only
 * keep the providers. Each get() resolves every dependency and hands the results to newInstance(),
 * the one place the HomeViewModel constructor is called. Because each dependency appears in the
 * same position across the fields, constructor, create(), get() and newInstance(), adding or
 * removing one means editing all five together.
 */
package com.privonia.app.ui.home;

import android.content.Context;

import com.privonia.app.ui.common.FavoriteStore;
import com.privonia.app.ui.live.LastLiveStore;
import com.privonia.data.repository.AdultCatalog;
import com.privonia.data.repository.EpgRepository;
import com.privonia.data.repository.LiveCategoryCatalog;
import com.privonia.data.repository.MundoCatalog;
import com.privonia.data.repository.PlutoCatalog;
import com.privonia.data.repository.PlutoEpgRepository;
import com.privonia.data.repository.UltraCatalog;
import com.privonia.data.repository.VodCatalog;
import com.privonia.domain.port.PlayerEngine;
import com.privonia.domain.usecase.PlayChannel;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class HomeViewModel_Factory implements Factory<HomeViewModel> {
  /**
   * There is one provider per HomeViewModel constructor argument, declared in the same order that
   * get() and newInstance() follow.
   */
  private final Provider<EpgRepository> epgRepositoryProvider;

  private final Provider<Context> contextProvider;

  private final Provider<PlayChannel> playChannelProvider;

  private final Provider<VodCatalog> vodCatalogProvider;

  private final Provider<AdultCatalog> adultCatalogProvider;

  private final Provider<LiveCategoryCatalog> categoryCatalogProvider;

  private final Provider<MundoCatalog> mundoCatalogProvider;

  private final Provider<PlutoCatalog> plutoCatalogProvider;

  private final Provider<PlutoEpgRepository> plutoEpgProvider;

  private final Provider<UltraCatalog> ultraCatalogProvider;

  private final Provider<PlayerEngine> playerProvider;

  private final Provider<RecentStore> recentStoreProvider;

  private final Provider<FavoriteStore> favoriteStoreProvider;

  private final Provider<LastLiveStore> lastLiveProvider;

  /**
   * This only stores the providers. Building the factory creates no catalog, store or player.
   */
  public HomeViewModel_Factory(Provider<EpgRepository> epgRepositoryProvider,
      Provider<Context> contextProvider, Provider<PlayChannel> playChannelProvider,
      Provider<VodCatalog> vodCatalogProvider, Provider<AdultCatalog> adultCatalogProvider,
      Provider<LiveCategoryCatalog> categoryCatalogProvider,
      Provider<MundoCatalog> mundoCatalogProvider, Provider<PlutoCatalog> plutoCatalogProvider,
      Provider<PlutoEpgRepository> plutoEpgProvider, Provider<UltraCatalog> ultraCatalogProvider,
      Provider<PlayerEngine> playerProvider, Provider<RecentStore> recentStoreProvider,
      Provider<FavoriteStore> favoriteStoreProvider, Provider<LastLiveStore> lastLiveProvider) {
    this.epgRepositoryProvider = epgRepositoryProvider;
    this.contextProvider = contextProvider;
    this.playChannelProvider = playChannelProvider;
    this.vodCatalogProvider = vodCatalogProvider;
    this.adultCatalogProvider = adultCatalogProvider;
    this.categoryCatalogProvider = categoryCatalogProvider;
    this.mundoCatalogProvider = mundoCatalogProvider;
    this.plutoCatalogProvider = plutoCatalogProvider;
    this.plutoEpgProvider = plutoEpgProvider;
    this.ultraCatalogProvider = ultraCatalogProvider;
    this.playerProvider = playerProvider;
    this.recentStoreProvider = recentStoreProvider;
    this.favoriteStoreProvider = favoriteStoreProvider;
    this.lastLiveProvider = lastLiveProvider;
  }

  @Override
  public HomeViewModel get() {
    // Resolves all fourteen dependencies in declared order on every call, so each call yields a
    // separate HomeViewModel. If any provider throws, no view model is built and the exception
    // reaches the caller.
    return newInstance(epgRepositoryProvider.get(), contextProvider.get(), playChannelProvider.get(), vodCatalogProvider.get(), adultCatalogProvider.get(), categoryCatalogProvider.get(), mundoCatalogProvider.get(), plutoCatalogProvider.get(), plutoEpgProvider.get(), ultraCatalogProvider.get(), playerProvider.get(), recentStoreProvider.get(), favoriteStoreProvider.get(), lastLiveProvider.get());
  }

  /**
   * Equal to calling the constructor. Provider generics are invariant, so passing two providers in
   * each other's slots fails to compile unless their types match.
   */
  public static HomeViewModel_Factory create(Provider<EpgRepository> epgRepositoryProvider,
      Provider<Context> contextProvider, Provider<PlayChannel> playChannelProvider,
      Provider<VodCatalog> vodCatalogProvider, Provider<AdultCatalog> adultCatalogProvider,
      Provider<LiveCategoryCatalog> categoryCatalogProvider,
      Provider<MundoCatalog> mundoCatalogProvider, Provider<PlutoCatalog> plutoCatalogProvider,
      Provider<PlutoEpgRepository> plutoEpgProvider, Provider<UltraCatalog> ultraCatalogProvider,
      Provider<PlayerEngine> playerProvider, Provider<RecentStore> recentStoreProvider,
      Provider<FavoriteStore> favoriteStoreProvider, Provider<LastLiveStore> lastLiveProvider) {
    return new HomeViewModel_Factory(epgRepositoryProvider, contextProvider, playChannelProvider, vodCatalogProvider, adultCatalogProvider, categoryCatalogProvider, mundoCatalogProvider, plutoCatalogProvider, plutoEpgProvider, ultraCatalogProvider, playerProvider, recentStoreProvider, favoriteStoreProvider, lastLiveProvider);
  }

  /**
   * Callers that already hold the fourteen objects can use this directly and skip the providers.
   * The argument order must match the HomeViewModel constructor.
   */
  public static HomeViewModel newInstance(EpgRepository epgRepository, Context context,
      PlayChannel playChannel, VodCatalog vodCatalog, AdultCatalog adultCatalog,
      LiveCategoryCatalog categoryCatalog, MundoCatalog mundoCatalog, PlutoCatalog plutoCatalog,
      PlutoEpgRepository plutoEpg, UltraCatalog ultraCatalog, PlayerEngine playerEngine,
      RecentStore recentStore, FavoriteStore favoriteStore, LastLiveStore lastLiveStore) {
    return new HomeViewModel(epgRepository, context, playChannel, vodCatalog, adultCatalog, categoryCatalog, mundoCatalog, plutoCatalog, plutoEpg, ultraCatalog, playerEngine, recentStore, favoriteStore, lastLiveStore);
  }
}
