/*
 * Registers CastViewModel with Hilt's view model map through two Dagger modules, both keyed by the
 * CastViewModel class. BindsModule maps that key to the ViewModel supertype. KeyModule adds the
 * same key to the map marked with HiltViewModelMap.KeySet. Both entries must use the same class
 * key for the pair to line up.
 */
package com.privonia.app.ui.common;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

@SuppressWarnings({
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class CastViewModel_HiltModules {
  // Private constructor, because the outer class only groups the two nested modules.
  private CastViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(CastViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(CastViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(CastViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // Constant marker value: the entry is identified by its class key, so the boolean carries no
      // further data.
      return true;
    }
  }
}
