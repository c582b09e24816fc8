/*
 * Registers MundoViewModel with Hilt's ViewModel maps. BindsModule maps the class key to a
 * MundoViewModel exposed as a ViewModel. KeyModule puts the same key into the key set that Hilt
 * checks to learn which ViewModels it can build.
 */
package com.privonia.app.ui.mundo;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class MundoViewModel_HiltModules {
  private MundoViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(MundoViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(MundoViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(MundoViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
