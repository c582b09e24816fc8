/*
 * Builds FutbolStreamRepository from a RangerStreamRepository passed as delegate and a
 * FutbolSource. FutbolSource also feeds LiveCategoryCatalog_Factory, so both classes draw on that
 * same type. FutbolSource_Factory makes a new FutbolSource on each call, so the two share one only
 * if the graph supplies the same object.
 */
package com.privonia.data.repository;

import com.privonia.data.futbol.FutbolSource;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class FutbolStreamRepository_Factory implements Factory<FutbolStreamRepository> {
  private final Provider<RangerStreamRepository> delegateProvider;

  private final Provider<FutbolSource> futbolProvider;

  public FutbolStreamRepository_Factory(Provider<RangerStreamRepository> delegateProvider,
      Provider<FutbolSource> futbolProvider) {
    this.delegateProvider = delegateProvider;
    this.futbolProvider = futbolProvider;
  }

  @Override
  public FutbolStreamRepository get() {
    // The delegate provider is read before the FutbolSource provider, following the constructor's
    // parameter order.
    return newInstance(delegateProvider.get(), futbolProvider.get());
  }

  public static FutbolStreamRepository_Factory create(
      Provider<RangerStreamRepository> delegateProvider,
      Provider<FutbolSource> futbolProvider) {
    return new FutbolStreamRepository_Factory(delegateProvider, futbolProvider);
  }

  public static FutbolStreamRepository newInstance(RangerStreamRepository delegate,
      FutbolSource futbol) {
    return new FutbolStreamRepository(delegate, futbol);
  }
}
