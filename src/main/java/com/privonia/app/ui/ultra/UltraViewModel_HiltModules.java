/*
 * Registers UltraViewModel for Hilt's view model lookup using two modules. BindsModule puts the
 * instance binding into a map keyed lazily by the class. KeyModule puts the same class into the
 * key set. The view model is found through Hilt only if both entries exist.
 */
package com.privonia.app.ui.ultra;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class UltraViewModel_HiltModules {
  /**
   * The private constructor means this holder is never instantiated. It only groups the two nested
   * modules.
   */
  private UltraViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(UltraViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(UltraViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(UltraViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // The boolean only marks that the entry is present. The map key carries the actual
      // information.
      return true;
    }
  }
}
