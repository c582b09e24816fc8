/*
 * Supplies PocketStreamRepository objects to Dagger by wrapping a LaMovieStreamRepository delegate
 * obtained from a provider; get() resolves the provider and passes the result to the static
 * newInstance constructor call.
 */
package com.privonia.data.repository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PocketStreamRepository_Factory implements Factory<PocketStreamRepository> {
  private final Provider<LaMovieStreamRepository> delegateProvider;

  public PocketStreamRepository_Factory(Provider<LaMovieStreamRepository> delegateProvider) {
    this.delegateProvider = delegateProvider;
  }

  @Override
  public PocketStreamRepository get() {
    // Each call fetches the delegate anew and constructs a new repository.
    return newInstance(delegateProvider.get());
  }

  public static PocketStreamRepository_Factory create(
      Provider<LaMovieStreamRepository> delegateProvider) {
    return new PocketStreamRepository_Factory(delegateProvider);
  }

  public static PocketStreamRepository newInstance(LaMovieStreamRepository delegate) {
    return new PocketStreamRepository(delegate);
  }
}
