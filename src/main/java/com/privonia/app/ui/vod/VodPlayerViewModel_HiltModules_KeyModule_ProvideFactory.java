/*
 * Wraps KeyModule's constant true as a Factory so the graph can consume it. One shared object
 * serves every caller of create().
 */
package com.privonia.app.ui.vod;

import dagger.internal.Factory;

public final class VodPlayerViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static VodPlayerViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return VodPlayerViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The JVM builds INSTANCE once, when create() first touches this class, and this holds across
   * threads.
   */
  private static final class InstanceHolder {
    private static final VodPlayerViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new VodPlayerViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
