/*
 * Builds PlutoStreamRepository objects for Dagger dependency injection, wrapping a
 * MundoStreamRepository delegate and an Android Context. get() resolves both providers and hands
 * the values to newInstance, which calls the constructor; create() only wraps the providers and
 * does not resolve them.
 */
package com.privonia.data.repository;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PlutoStreamRepository_Factory implements Factory<PlutoStreamRepository> {
  private final Provider<MundoStreamRepository> delegateProvider;

  private final Provider<Context> contextProvider;

  public PlutoStreamRepository_Factory(Provider<MundoStreamRepository> delegateProvider,
      Provider<Context> contextProvider) {
    this.delegateProvider = delegateProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public PlutoStreamRepository get() {
    // Providers are queried on every call, delegate first, so each get() yields a new repository.
    return newInstance(delegateProvider.get(), contextProvider.get());
  }

  public static PlutoStreamRepository_Factory create(
      Provider<MundoStreamRepository> delegateProvider, Provider<Context> contextProvider) {
    return new PlutoStreamRepository_Factory(delegateProvider, contextProvider);
  }

  public static PlutoStreamRepository newInstance(MundoStreamRepository delegate,
      Context context) {
    return new PlutoStreamRepository(delegate, context);
  }
}
