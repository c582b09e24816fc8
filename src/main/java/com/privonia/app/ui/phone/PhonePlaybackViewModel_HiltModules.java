/*
 * Registers PhonePlaybackViewModel with Hilt's ViewModel maps. BindsModule maps the class key to
 * the instance as a ViewModel. KeyModule adds the same key to the key set Hilt checks to decide
 * which ViewModels it can build.
 */
package com.privonia.app.ui.phone;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class PhonePlaybackViewModel_HiltModules {
  private PhonePlaybackViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(PhonePlaybackViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(PhonePlaybackViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(PhonePlaybackViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
