/*
 * Builds PlutoCatalog from an Android Context. PlutoEpgRepository_Factory then takes PlutoCatalog
 * as one of its three inputs.
 */
package com.privonia.data.repository;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PlutoCatalog_Factory implements Factory<PlutoCatalog> {
  private final Provider<Context> contextProvider;

  public PlutoCatalog_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public PlutoCatalog get() {
    // The Context is read from the provider on each call, and a new catalog is returned every
    // time.
    return newInstance(contextProvider.get());
  }

  public static PlutoCatalog_Factory create(Provider<Context> contextProvider) {
    return new PlutoCatalog_Factory(contextProvider);
  }

  public static PlutoCatalog newInstance(Context context) {
    return new PlutoCatalog(context);
  }
}
