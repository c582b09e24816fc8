/*
 * Registers VodPlayerViewModel for Hilt's view model lookup using two modules. BindsModule adds
 * the instance binding to a map keyed lazily by class, and KeyModule adds the class to the key
 * set. Both entries are needed for lookup to succeed.
 */
package com.privonia.app.ui.vod;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class VodPlayerViewModel_HiltModules {
  /**
   * The private constructor means the outer class only groups the modules and is never
   * instantiated.
   */
  private VodPlayerViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(VodPlayerViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(VodPlayerViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(VodPlayerViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // Only the presence of this entry matters. The value true carries no information of its own.
      return true;
    }
  }
}
