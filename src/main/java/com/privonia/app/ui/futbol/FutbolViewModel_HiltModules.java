/*
 * Registers FutbolViewModel with Hilt's view model lookup. BindsModule maps the class key to the
 * view model, and KeyModule adds that same key to the key set that marks the class as available.
 * Both entries must share the key to pair up.
 */
package com.privonia.app.ui.futbol;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class FutbolViewModel_HiltModules {
  private FutbolViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(FutbolViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(FutbolViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(FutbolViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // The fixed true value carries no choice; only the class key matters.
      return true;
    }
  }
}
