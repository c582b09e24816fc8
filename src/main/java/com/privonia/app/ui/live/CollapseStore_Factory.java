/*
 * Builds a CollapseStore from a Context fetched from the stored provider each time get() runs.
 * get() routes through newInstance(), which callers can also invoke directly with a Context they
 * already hold.
 */
package com.privonia.app.ui.live;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CollapseStore_Factory implements Factory<CollapseStore> {
  private final Provider<Context> contextProvider;

  public CollapseStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public CollapseStore get() {
    return newInstance(contextProvider.get());
  }

  public static CollapseStore_Factory create(Provider<Context> contextProvider) {
    return new CollapseStore_Factory(contextProvider);
  }

  public static CollapseStore newInstance(Context context) {
    return new CollapseStore(context);
  }
}
