/*
 * Builds ArgentinaStreamRepository from a RusiaStreamRepository passed as delegate.
 * MundoStreamRepository_Factory then takes this type as its own delegate, which makes a chain of
 * three: Rusia inside Argentina inside Mundo.
 */
package com.privonia.data.repository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ArgentinaStreamRepository_Factory implements Factory<ArgentinaStreamRepository> {
  private final Provider<RusiaStreamRepository> delegateProvider;

  public ArgentinaStreamRepository_Factory(Provider<RusiaStreamRepository> delegateProvider) {
    this.delegateProvider = delegateProvider;
  }

  @Override
  public ArgentinaStreamRepository get() {
    // The delegate is taken from the provider on every call, not once when the factory is created.
    return newInstance(delegateProvider.get());
  }

  public static ArgentinaStreamRepository_Factory create(
      Provider<RusiaStreamRepository> delegateProvider) {
    return new ArgentinaStreamRepository_Factory(delegateProvider);
  }

  public static ArgentinaStreamRepository newInstance(RusiaStreamRepository delegate) {
    return new ArgentinaStreamRepository(delegate);
  }
}
