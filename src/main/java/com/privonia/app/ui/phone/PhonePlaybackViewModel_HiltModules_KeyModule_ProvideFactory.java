/*
 * Supplies PhonePlaybackViewModel's key-set entry by delegating to KeyModule.provide. The result
 * is boxed to Boolean as the Factory contract requires.
 */
package com.privonia.app.ui.phone;

import dagger.internal.Factory;

public final class PhonePlaybackViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static PhonePlaybackViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // The holder class is initialised on first use, giving one shared stateless instance without
    // explicit locking.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return PhonePlaybackViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final PhonePlaybackViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new PhonePlaybackViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
