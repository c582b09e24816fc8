/*
 * Creates ResumeStore instances from a Context provider. The provider is held by create and
 * resolved on each get, and newInstance then invokes the constructor with that Context.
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
public final class ResumeStore_Factory implements Factory<ResumeStore> {
  private final Provider<Context> contextProvider;

  public ResumeStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ResumeStore get() {
    // Each call returns a separate ResumeStore built from the Context that the provider currently
    // supplies.
    return newInstance(contextProvider.get());
  }

  public static ResumeStore_Factory create(Provider<Context> contextProvider) {
    return new ResumeStore_Factory(contextProvider);
  }

  public static ResumeStore newInstance(Context context) {
    return new ResumeStore(context);
  }
}
