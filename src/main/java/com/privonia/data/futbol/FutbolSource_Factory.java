/*
 * Creates FutbolSource with its no-argument constructor, through one factory object that every
 * caller of create() shares.
 */
package com.privonia.data.futbol;

import dagger.internal.Factory;

public final class FutbolSource_Factory implements Factory<FutbolSource> {
  @Override
  public FutbolSource get() {
    return newInstance();
  }

  public static FutbolSource_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  /**
   * Each call returns a new FutbolSource. This factory keeps no instance of it.
   */
  public static FutbolSource newInstance() {
    return new FutbolSource();
  }

  private static final class InstanceHolder {
    private static final FutbolSource_Factory INSTANCE = new FutbolSource_Factory();
  }
}
