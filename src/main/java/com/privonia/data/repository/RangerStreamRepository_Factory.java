/*
 * Creates RangerStreamRepository objects for Dagger from an Android Context provider. create()
 * stores the provider without calling it; the Context is resolved only inside get(), then passed
 * to newInstance.
 */
package com.privonia.data.repository;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RangerStreamRepository_Factory implements Factory<RangerStreamRepository> {
  private final Provider<Context> contextProvider;

  public RangerStreamRepository_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public RangerStreamRepository get() {
    return newInstance(contextProvider.get());
  }

  public static RangerStreamRepository_Factory create(Provider<Context> contextProvider) {
    return new RangerStreamRepository_Factory(contextProvider);
  }

  /**
   * Constructs directly from a given Context, bypassing the provider.
   */
  public static RangerStreamRepository newInstance(Context context) {
    return new RangerStreamRepository(context);
  }
}
