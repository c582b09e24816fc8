/*
 * Produces RusiaStreamRepository objects for Dagger, combining a FutbolStreamRepository delegate
 * with a RusiaSource. Both arrive as providers that create() merely stores; get() resolves them
 * and passes the pair to newInstance, which invokes the constructor.
 */
package com.privonia.data.repository;

import com.privonia.data.rusia.RusiaSource;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RusiaStreamRepository_Factory implements Factory<RusiaStreamRepository> {
  private final Provider<FutbolStreamRepository> delegateProvider;

  private final Provider<RusiaSource> rusiaProvider;

  public RusiaStreamRepository_Factory(Provider<FutbolStreamRepository> delegateProvider,
      Provider<RusiaSource> rusiaProvider) {
    this.delegateProvider = delegateProvider;
    this.rusiaProvider = rusiaProvider;
  }

  @Override
  public RusiaStreamRepository get() {
    // The delegate is resolved before the source; nothing is cached, so each call builds a new
    // repository.
    return newInstance(delegateProvider.get(), rusiaProvider.get());
  }

  public static RusiaStreamRepository_Factory create(
      Provider<FutbolStreamRepository> delegateProvider,
      Provider<RusiaSource> rusiaProvider) {
    return new RusiaStreamRepository_Factory(delegateProvider, rusiaProvider);
  }

  public static RusiaStreamRepository newInstance(FutbolStreamRepository delegate,
      RusiaSource rusia) {
    return new RusiaStreamRepository(delegate, rusia);
  }
}
