/*
 * Declares the method a component uses to inject a MainActivity.
 */
package com.privonia.app;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
