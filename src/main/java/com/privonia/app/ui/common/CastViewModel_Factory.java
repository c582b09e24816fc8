/*
 * Builds CastViewModel from a DlnaCast provider. create only stores the provider. Each get
 * resolves one DlnaCast and passes it to newInstance, which invokes the constructor.
 */
package com.privonia.app.ui.common;

import com.privonia.app.cast.DlnaCast;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation",
    "nullness:initialization.field.uninitialized"
})
public final class CastViewModel_Factory implements Factory<CastViewModel> {
  private final Provider<DlnaCast> castProvider;

  public CastViewModel_Factory(Provider<DlnaCast> castProvider) {
    this.castProvider = castProvider;
  }

  @Override
  public CastViewModel get() {
    // Produces a new view model per call. The DlnaCast it receives is whatever the provider
    // returns at that moment.
    return newInstance(castProvider.get());
  }

  public static CastViewModel_Factory create(Provider<DlnaCast> castProvider) {
    return new CastViewModel_Factory(castProvider);
  }

  public static CastViewModel newInstance(DlnaCast cast) {
    return new CastViewModel(cast);
  }
}
