/*
 * Dagger factory for RusiaSource, which needs no dependencies.
 */
package com.privonia.data.rusia;

import dagger.internal.Factory;

public final class RusiaSource_Factory implements Factory<RusiaSource> {
  @Override
  public RusiaSource get() {
    return newInstance();
  }

  public static RusiaSource_Factory create() {
    // The factory is stateless, so one shared factory is returned; the JVM creates it lazily when
    // InstanceHolder is first loaded.
    return InstanceHolder.INSTANCE;
  }

  public static RusiaSource newInstance() {
    return new RusiaSource();
  }

  private static final class InstanceHolder {
    private static final RusiaSource_Factory INSTANCE = new RusiaSource_Factory();
  }
}
