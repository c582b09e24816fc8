/*
 * Builds FutbolViewModel objects from a stored FutbolSource provider. get() fetches a source on
 * each call and passes it to newInstance(), which can also be called directly with a source to
 * skip the provider.
 */
package com.privonia.app.ui.futbol;

import com.privonia.data.futbol.FutbolSource;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class FutbolViewModel_Factory implements Factory<FutbolViewModel> {
  private final Provider<FutbolSource> sourceProvider;

  public FutbolViewModel_Factory(Provider<FutbolSource> sourceProvider) {
    this.sourceProvider = sourceProvider;
  }

  @Override
  public FutbolViewModel get() {
    return newInstance(sourceProvider.get());
  }

  public static FutbolViewModel_Factory create(Provider<FutbolSource> sourceProvider) {
    return new FutbolViewModel_Factory(sourceProvider);
  }

  public static FutbolViewModel newInstance(FutbolSource source) {
    return new FutbolViewModel(source);
  }
}
