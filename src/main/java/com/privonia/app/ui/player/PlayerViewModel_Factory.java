/*
 * Builds PlayerViewModel instances for Dagger from nine providers. These are a SavedStateHandle,
 * an Android Context, four catalogs, the PlayChannel use case, a PlayerEngine and a LastLiveStore.
 * The constructor only stores the providers, and nothing is resolved until get(). get() fetches
 * every dependency and hands them through newInstance to the PlayerViewModel constructor. The
 * static create() and newInstance() let callers build the factory, or the ViewModel itself,
 * without calling constructors directly.
 */
package com.privonia.app.ui.player;

import android.content.Context;

import androidx.lifecycle.SavedStateHandle;

import com.privonia.app.ui.live.LastLiveStore;
import com.privonia.data.repository.LiveCategoryCatalog;
import com.privonia.data.repository.MundoCatalog;
import com.privonia.data.repository.PlutoCatalog;
import com.privonia.data.repository.UltraCatalog;
import com.privonia.domain.port.PlayerEngine;
import com.privonia.domain.usecase.PlayChannel;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PlayerViewModel_Factory implements Factory<PlayerViewModel> {
  /**
   * The SavedStateHandle is read only inside get(), at the moment a ViewModel is made, so each
   * instance receives the handle current for that call.
   */
  private final Provider<SavedStateHandle> savedStateProvider;

  /**
   * The factory only passes the Context on to the ViewModel and never uses it itself.
   */
  private final Provider<Context> contextProvider;

  private final Provider<LiveCategoryCatalog> categoryCatalogProvider;

  private final Provider<MundoCatalog> mundoCatalogProvider;

  private final Provider<PlutoCatalog> plutoCatalogProvider;

  private final Provider<UltraCatalog> ultraCatalogProvider;

  private final Provider<PlayChannel> playChannelProvider;

  private final Provider<PlayerEngine> playerProvider;

  private final Provider<LastLiveStore> lastLiveProvider;

  public PlayerViewModel_Factory(Provider<SavedStateHandle> savedStateProvider,
      Provider<Context> contextProvider,
      Provider<LiveCategoryCatalog> categoryCatalogProvider,
      Provider<MundoCatalog> mundoCatalogProvider, Provider<PlutoCatalog> plutoCatalogProvider,
      Provider<UltraCatalog> ultraCatalogProvider, Provider<PlayChannel> playChannelProvider,
      Provider<PlayerEngine> playerProvider, Provider<LastLiveStore> lastLiveProvider) {
    this.savedStateProvider = savedStateProvider;
    this.contextProvider = contextProvider;
    this.categoryCatalogProvider = categoryCatalogProvider;
    this.mundoCatalogProvider = mundoCatalogProvider;
    this.plutoCatalogProvider = plutoCatalogProvider;
    this.ultraCatalogProvider = ultraCatalogProvider;
    this.playChannelProvider = playChannelProvider;
    this.playerProvider = playerProvider;
    this.lastLiveProvider = lastLiveProvider;
  }

  @Override
  public PlayerViewModel get() {
    // All nine providers are queried in constructor-parameter order on each call. Each new
    // PlayerViewModel gets whatever every provider returns at that moment, because nothing is
    // cached here.
    return newInstance(savedStateProvider.get(), contextProvider.get(), categoryCatalogProvider.get(), mundoCatalogProvider.get(), plutoCatalogProvider.get(), ultraCatalogProvider.get(), playChannelProvider.get(), playerProvider.get(), lastLiveProvider.get());
  }

  public static PlayerViewModel_Factory create(Provider<SavedStateHandle> savedStateProvider,
      Provider<Context> contextProvider,
      Provider<LiveCategoryCatalog> categoryCatalogProvider,
      Provider<MundoCatalog> mundoCatalogProvider, Provider<PlutoCatalog> plutoCatalogProvider,
      Provider<UltraCatalog> ultraCatalogProvider, Provider<PlayChannel> playChannelProvider,
      Provider<PlayerEngine> playerProvider, Provider<LastLiveStore> lastLiveProvider) {
    return new PlayerViewModel_Factory(savedStateProvider, contextProvider, categoryCatalogProvider, mundoCatalogProvider, plutoCatalogProvider, ultraCatalogProvider, playChannelProvider, playerProvider, lastLiveProvider);
  }

  /**
   * The argument order must match the PlayerViewModel constructor. A change to that constructor
   * has to be mirrored in the fields, create(), get() and this method.
   */
  public static PlayerViewModel newInstance(SavedStateHandle savedState, Context context,
      LiveCategoryCatalog categoryCatalog, MundoCatalog mundoCatalog, PlutoCatalog plutoCatalog,
      UltraCatalog ultraCatalog, PlayChannel playChannel, PlayerEngine player,
      LastLiveStore lastLiveStore) {
    return new PlayerViewModel(savedState, context, categoryCatalog, mundoCatalog, plutoCatalog, ultraCatalog, playChannel, player, lastLiveStore);
  }
}
