/*
 * Supplies PlutoViewModel's key-set entry by delegating to KeyModule.provide. The result is boxed
 * to Boolean for the Factory contract.
 */
package com.privonia.app.ui.pluto;

import dagger.internal.Factory;

public final class PlutoViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static PlutoViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // The JVM initialises the holder class on first use, so one stateless instance is shared
    // without locking.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return PlutoViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final PlutoViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new PlutoViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
