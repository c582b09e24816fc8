/*
 * Builds LaMovieStreamRepository with an UltraStreamRepository as its only argument, passed as
 * delegate. The delegate is taken from the provider each time get() is called, and nothing is
 * cached.
 */
package com.privonia.data.repository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LaMovieStreamRepository_Factory implements Factory<LaMovieStreamRepository> {
  private final Provider<UltraStreamRepository> delegateProvider;

  public LaMovieStreamRepository_Factory(Provider<UltraStreamRepository> delegateProvider) {
    this.delegateProvider = delegateProvider;
  }

  @Override
  public LaMovieStreamRepository get() {
    // Each call gives a new LaMovie repository around whatever the Ultra provider returns at that
    // moment.
    return newInstance(delegateProvider.get());
  }

  public static LaMovieStreamRepository_Factory create(
      Provider<UltraStreamRepository> delegateProvider) {
    return new LaMovieStreamRepository_Factory(delegateProvider);
  }

  public static LaMovieStreamRepository newInstance(UltraStreamRepository delegate) {
    return new LaMovieStreamRepository(delegate);
  }
}
