/*
 * Declares the method a component uses to inject the application class.
 */
package com.privonia.app;

public interface PrivoNiaApp_GeneratedInjector {
  void injectPrivoNiaApp(PrivoNiaApp privoNiaApp);
}
