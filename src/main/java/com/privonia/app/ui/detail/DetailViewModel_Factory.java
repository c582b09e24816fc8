/*
 * Builds DetailViewModel objects by pulling a SavedStateHandle, VodCatalog, FavoriteStore and
 * ResumeStore from four stored providers on each get() call. The constructor and create() only
 * keep the providers, so nothing is resolved until get() runs. newInstance() is the one place the
 * view model constructor is called, and get() goes through it.
 */
package com.privonia.app.ui.detail;

import androidx.lifecycle.SavedStateHandle;

import com.privonia.app.ui.common.FavoriteStore;
import com.privonia.app.ui.common.ResumeStore;
import com.privonia.data.repository.VodCatalog;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DetailViewModel_Factory implements Factory<DetailViewModel> {
  private final Provider<SavedStateHandle> savedStateProvider;

  private final Provider<VodCatalog> vodCatalogProvider;

  private final Provider<FavoriteStore> favoriteStoreProvider;

  private final Provider<ResumeStore> resumeStoreProvider;

  public DetailViewModel_Factory(Provider<SavedStateHandle> savedStateProvider,
      Provider<VodCatalog> vodCatalogProvider, Provider<FavoriteStore> favoriteStoreProvider,
      Provider<ResumeStore> resumeStoreProvider) {
    this.savedStateProvider = savedStateProvider;
    this.vodCatalogProvider = vodCatalogProvider;
    this.favoriteStoreProvider = favoriteStoreProvider;
    this.resumeStoreProvider = resumeStoreProvider;
  }

  @Override
  public DetailViewModel get() {
    // The providers are asked in the same order as the DetailViewModel constructor parameters. Two
    // get() calls build two view models, each from whatever the providers return at that moment.
    return newInstance(savedStateProvider.get(), vodCatalogProvider.get(), favoriteStoreProvider.get(), resumeStoreProvider.get());
  }

  public static DetailViewModel_Factory create(Provider<SavedStateHandle> savedStateProvider,
      Provider<VodCatalog> vodCatalogProvider, Provider<FavoriteStore> favoriteStoreProvider,
      Provider<ResumeStore> resumeStoreProvider) {
    return new DetailViewModel_Factory(savedStateProvider, vodCatalogProvider, favoriteStoreProvider, resumeStoreProvider);
  }

  /**
   * Lets a caller that already holds the four dependencies build a view model without any
   * providers.
   */
  public static DetailViewModel newInstance(SavedStateHandle savedState, VodCatalog vodCatalog,
      FavoriteStore favoriteStore, ResumeStore resumeStore) {
    return new DetailViewModel(savedState, vodCatalog, favoriteStore, resumeStore);
  }
}
