/*
 * Supplies UltraStreamRepository objects to Dagger, each wrapping a PlutoStreamRepository delegate
 * taken from a provider that create() stores and get() resolves.
 */
package com.privonia.data.repository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class UltraStreamRepository_Factory implements Factory<UltraStreamRepository> {
  private final Provider<PlutoStreamRepository> delegateProvider;

  public UltraStreamRepository_Factory(Provider<PlutoStreamRepository> delegateProvider) {
    this.delegateProvider = delegateProvider;
  }

  @Override
  public UltraStreamRepository get() {
    // The provider is queried on every call, so each result is a new repository around whatever
    // delegate the provider returns.
    return newInstance(delegateProvider.get());
  }

  public static UltraStreamRepository_Factory create(
      Provider<PlutoStreamRepository> delegateProvider) {
    return new UltraStreamRepository_Factory(delegateProvider);
  }

  public static UltraStreamRepository newInstance(PlutoStreamRepository delegate) {
    return new UltraStreamRepository(delegate);
  }
}
