/*
 * Supplies the true key-set marker from FutbolViewModel_HiltModules.KeyModule as a Dagger Factory.
 * The factory has no state, so one shared instance is kept in a nested holder class and created on
 * the first create() call.
 */
package com.privonia.app.ui.futbol;

import dagger.internal.Factory;

public final class FutbolViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static FutbolViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return FutbolViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final FutbolViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new FutbolViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
