/*
 * Declares the one method through which a CastService instance receives its dependencies.
 */
package com.privonia.app.cast;

public interface CastService_GeneratedInjector {
  void injectCastService(CastService castService);
}
