/*
 * Builds EpgRepository from an Android Context. PlutoEpgRepository_Factory also receives this
 * type, so the Context chosen here reaches the Pluto guide repository too.
 */
package com.privonia.data.repository;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class EpgRepository_Factory implements Factory<EpgRepository> {
  private final Provider<Context> contextProvider;

  public EpgRepository_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public EpgRepository get() {
    // A new repository is built on each call, and the Context is read from the provider each time.
    return newInstance(contextProvider.get());
  }

  public static EpgRepository_Factory create(Provider<Context> contextProvider) {
    return new EpgRepository_Factory(contextProvider);
  }

  public static EpgRepository newInstance(Context context) {
    return new EpgRepository(context);
  }
}
