/*
 * Constructs EpgViewModel from two repository providers, for EpgRepository and PlutoEpgRepository.
 * create stores them without resolving anything. Each get resolves both providers in constructor
 * order and passes them to newInstance. As a result, neither repository is obtained until a view
 * model is actually requested.
 */
package com.privonia.app.ui.common;

import com.privonia.data.repository.EpgRepository;
import com.privonia.data.repository.PlutoEpgRepository;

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
public final class EpgViewModel_Factory implements Factory<EpgViewModel> {
  private final Provider<EpgRepository> repoProvider;

  private final Provider<PlutoEpgRepository> plutoEpgProvider;

  public EpgViewModel_Factory(Provider<EpgRepository> repoProvider,
      Provider<PlutoEpgRepository> plutoEpgProvider) {
    this.repoProvider = repoProvider;
    this.plutoEpgProvider = plutoEpgProvider;
  }

  @Override
  public EpgViewModel get() {
    // The general repository is resolved first and the second repository after it. A new
    // EpgViewModel is returned on every call.
    return newInstance(repoProvider.get(), plutoEpgProvider.get());
  }

  public static EpgViewModel_Factory create(Provider<EpgRepository> repoProvider,
      Provider<PlutoEpgRepository> plutoEpgProvider) {
    return new EpgViewModel_Factory(repoProvider, plutoEpgProvider);
  }

  // Callers that already hold both repositories can call this directly and bypass the providers.
  public static EpgViewModel newInstance(EpgRepository repo, PlutoEpgRepository plutoEpgRepository) {
    return new EpgViewModel(repo, plutoEpgRepository);
  }
}
