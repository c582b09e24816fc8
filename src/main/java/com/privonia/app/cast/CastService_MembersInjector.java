/*
 * Fills the cast field of a CastService that already exists, instead of constructing the service.
 * create wraps a DlnaCast provider, and each injectMembers call pulls one DlnaCast and hands it to
 * the static injectCast.
 */
package com.privonia.app.cast;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class CastService_MembersInjector implements MembersInjector<CastService> {
  private final Provider<DlnaCast> castProvider;

  public CastService_MembersInjector(Provider<DlnaCast> castProvider) {
    this.castProvider = castProvider;
  }

  public static MembersInjector<CastService> create(Provider<DlnaCast> castProvider) {
    return new CastService_MembersInjector(castProvider);
  }

  @Override
  public void injectMembers(CastService instance) {
    injectCast(instance, castProvider.get());
  }

  // Writes the field directly, so the field must be visible from this package, and each call
  // replaces any earlier value.
  public static void injectCast(CastService instance, DlnaCast cast) {
    instance.cast = cast;
  }
}
