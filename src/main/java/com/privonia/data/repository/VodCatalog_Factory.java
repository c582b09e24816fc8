/*
 * Builds VodCatalog objects for Dagger from an Android Context provider; create() leaves the
 * provider unresolved until get() asks it for the Context and hands that to newInstance.
 */
package com.privonia.data.repository;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class VodCatalog_Factory implements Factory<VodCatalog> {
  private final Provider<Context> contextProvider;

  public VodCatalog_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public VodCatalog get() {
    return newInstance(contextProvider.get());
  }

  public static VodCatalog_Factory create(Provider<Context> contextProvider) {
    return new VodCatalog_Factory(contextProvider);
  }

  /**
   * Bypasses the provider and constructs from a supplied Context.
   */
  public static VodCatalog newInstance(Context context) {
    return new VodCatalog(context);
  }
}
