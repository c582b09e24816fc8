/*
 * Builds a RecentStore from a Context taken from the stored provider on each get() call.
 * newInstance() holds the single constructor call, so callers with a Context can use it without a
 * provider.
 */
package com.privonia.app.ui.home;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RecentStore_Factory implements Factory<RecentStore> {
  private final Provider<Context> contextProvider;

  public RecentStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public RecentStore get() {
    return newInstance(contextProvider.get());
  }

  public static RecentStore_Factory create(Provider<Context> contextProvider) {
    return new RecentStore_Factory(contextProvider);
  }

  public static RecentStore newInstance(Context context) {
    return new RecentStore(context);
  }
}
