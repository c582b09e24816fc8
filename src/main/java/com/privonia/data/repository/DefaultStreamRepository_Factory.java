/*
 * Builds DefaultStreamRepository from a SessionSigner, which is its only constructor argument and
 * is read from the provider each time get() runs.
 */
package com.privonia.data.repository;

import com.privonia.data.session.SessionSigner;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DefaultStreamRepository_Factory implements Factory<DefaultStreamRepository> {
  private final Provider<SessionSigner> signerProvider;

  public DefaultStreamRepository_Factory(Provider<SessionSigner> signerProvider) {
    this.signerProvider = signerProvider;
  }

  @Override
  public DefaultStreamRepository get() {
    // Two calls give two repositories. They share a signer only if the signer provider returns the
    // same object both times.
    return newInstance(signerProvider.get());
  }

  public static DefaultStreamRepository_Factory create(Provider<SessionSigner> signerProvider) {
    return new DefaultStreamRepository_Factory(signerProvider);
  }

  public static DefaultStreamRepository newInstance(SessionSigner signer) {
    return new DefaultStreamRepository(signer);
  }
}
