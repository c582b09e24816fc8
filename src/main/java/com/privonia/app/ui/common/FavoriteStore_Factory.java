/*
 * Creates FavoriteStore instances from a Context provider. create wraps the provider. Each get
 * resolves a Context and passes it to newInstance, which calls the constructor.
 */
package com.privonia.app.ui.common;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class FavoriteStore_Factory implements Factory<FavoriteStore> {
  private final Provider<Context> contextProvider;

  public FavoriteStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public FavoriteStore get() {
    // A new store object is built on every call. Sharing one store is left to how the binding is
    // scoped elsewhere.
    return newInstance(contextProvider.get());
  }

  public static FavoriteStore_Factory create(Provider<Context> contextProvider) {
    return new FavoriteStore_Factory(contextProvider);
  }

  public static FavoriteStore newInstance(Context context) {
    return new FavoriteStore(context);
  }
}
