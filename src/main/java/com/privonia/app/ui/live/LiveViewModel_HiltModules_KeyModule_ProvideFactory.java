/*
 * Supplies the true key-set marker from LiveViewModel_HiltModules.KeyModule as a Dagger Factory.
 * Because it holds no state, one shared instance lives in a nested holder class and is created on
 * the first create() call.
 */
package com.privonia.app.ui.live;

import dagger.internal.Factory;

public final class LiveViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static LiveViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return LiveViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final LiveViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new LiveViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
