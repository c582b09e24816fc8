/*
 * Builds MundoStreamRepository around an ArgentinaStreamRepository passed as delegate. That
 * delegate is itself built around a RusiaStreamRepository, so Mundo sits at the outer end of the
 * three-level chain.
 */
package com.privonia.data.repository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MundoStreamRepository_Factory implements Factory<MundoStreamRepository> {
  private final Provider<ArgentinaStreamRepository> delegateProvider;

  public MundoStreamRepository_Factory(Provider<ArgentinaStreamRepository> delegateProvider) {
    this.delegateProvider = delegateProvider;
  }

  @Override
  public MundoStreamRepository get() {
    // The delegate is taken from the provider on every call, so each new Mundo repository may wrap
    // a different Argentina instance.
    return newInstance(delegateProvider.get());
  }

  public static MundoStreamRepository_Factory create(
      Provider<ArgentinaStreamRepository> delegateProvider) {
    return new MundoStreamRepository_Factory(delegateProvider);
  }

  public static MundoStreamRepository newInstance(ArgentinaStreamRepository delegate) {
    return new MundoStreamRepository(delegate);
  }
}
