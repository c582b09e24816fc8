/*
 * Builds VodPlayerViewModel from seven values: saved state, the VOD catalog, the play use case,
 * the player engine, two stores and an application context. get() reads one value from each
 * provider in the constructor's parameter order and passes them to newInstance. create() wraps the
 * same seven providers in a new factory and keeps no other state, so the factory itself caches
 * nothing.
 */
package com.privonia.app.ui.vod;

import android.content.Context;

import androidx.lifecycle.SavedStateHandle;

import com.privonia.app.ui.common.ResumeStore;
import com.privonia.app.ui.home.RecentStore;
import com.privonia.data.repository.VodCatalog;
import com.privonia.domain.port.PlayerEngine;
import com.privonia.domain.usecase.PlayVod;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class VodPlayerViewModel_Factory implements Factory<VodPlayerViewModel> {
  private final Provider<SavedStateHandle> savedStateProvider;

  private final Provider<VodCatalog> vodCatalogProvider;

  private final Provider<PlayVod> playVodProvider;

  private final Provider<PlayerEngine> playerProvider;

  private final Provider<RecentStore> recentStoreProvider;

  private final Provider<ResumeStore> resumeStoreProvider;

  /**
   * The provider is read only when get() runs, not when the factory is built, so its value is
   * resolved fresh for each view model.
   */
  private final Provider<Context> appContextProvider;

  public VodPlayerViewModel_Factory(Provider<SavedStateHandle> savedStateProvider,
      Provider<VodCatalog> vodCatalogProvider, Provider<PlayVod> playVodProvider,
      Provider<PlayerEngine> playerProvider, Provider<RecentStore> recentStoreProvider,
      Provider<ResumeStore> resumeStoreProvider, Provider<Context> appContextProvider) {
    this.savedStateProvider = savedStateProvider;
    this.vodCatalogProvider = vodCatalogProvider;
    this.playVodProvider = playVodProvider;
    this.playerProvider = playerProvider;
    this.recentStoreProvider = recentStoreProvider;
    this.resumeStoreProvider = resumeStoreProvider;
    this.appContextProvider = appContextProvider;
  }

  @Override
  public VodPlayerViewModel get() {
    // All seven providers are read again on every call, so two calls produce two separate view
    // models. Any dependency whose provider does not reuse an instance is also created anew each
    // time.
    return newInstance(savedStateProvider.get(), vodCatalogProvider.get(), playVodProvider.get(), playerProvider.get(), recentStoreProvider.get(), resumeStoreProvider.get(), appContextProvider.get());
  }

  public static VodPlayerViewModel_Factory create(Provider<SavedStateHandle> savedStateProvider,
      Provider<VodCatalog> vodCatalogProvider, Provider<PlayVod> playVodProvider,
      Provider<PlayerEngine> playerProvider, Provider<RecentStore> recentStoreProvider,
      Provider<ResumeStore> resumeStoreProvider, Provider<Context> appContextProvider) {
    return new VodPlayerViewModel_Factory(savedStateProvider, vodCatalogProvider, playVodProvider, playerProvider, recentStoreProvider, resumeStoreProvider, appContextProvider);
  }

  /**
   * Because this takes values that are already resolved, a view model can be built outside the
   * graph, for example with a SavedStateHandle made by hand.
   */
  public static VodPlayerViewModel newInstance(SavedStateHandle savedState, VodCatalog vodCatalog,
      PlayVod playVod, PlayerEngine player, RecentStore recentStore, ResumeStore resumeStore,
      Context appContext) {
    return new VodPlayerViewModel(savedState, vodCatalog, playVod, player, recentStore, resumeStore, appContext);
  }
}
