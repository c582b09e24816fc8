/*
 * Builds MundoCatalog from an Android Context as its only constructor argument. The Context is
 * read from the provider when get() runs.
 */
package com.privonia.data.repository;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MundoCatalog_Factory implements Factory<MundoCatalog> {
  private final Provider<Context> contextProvider;

  public MundoCatalog_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public MundoCatalog get() {
    // Each call produces a new MundoCatalog. This factory keeps no instance between calls.
    return newInstance(contextProvider.get());
  }

  public static MundoCatalog_Factory create(Provider<Context> contextProvider) {
    return new MundoCatalog_Factory(contextProvider);
  }

  public static MundoCatalog newInstance(Context context) {
    return new MundoCatalog(context);
  }
}
