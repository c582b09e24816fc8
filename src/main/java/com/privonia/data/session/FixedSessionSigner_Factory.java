/*
 * Dagger factory for FixedSessionSigner, which takes no constructor arguments.
 */
package com.privonia.data.session;

import dagger.internal.Factory;

public final class FixedSessionSigner_Factory implements Factory<FixedSessionSigner> {
  @Override
  public FixedSessionSigner get() {
    // Each get() builds a new signer.
    return newInstance();
  }

  public static FixedSessionSigner_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static FixedSessionSigner newInstance() {
    return new FixedSessionSigner();
  }

  private static final class InstanceHolder {
    /**
     * Initialised by class loading on first access, giving a lazy, thread-safe singleton without
     * locks.
     */
    private static final FixedSessionSigner_Factory INSTANCE = new FixedSessionSigner_Factory();
  }
}
