/*
 * Registers PlutoViewModel with Hilt's ViewModel maps. BindsModule maps the class key to a
 * PlutoViewModel exposed as a ViewModel. KeyModule adds the same key to the key set Hilt checks to
 * learn which ViewModels it can build.
 */
package com.privonia.app.ui.pluto;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class PlutoViewModel_HiltModules {
  private PlutoViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(PlutoViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(PlutoViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(PlutoViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
