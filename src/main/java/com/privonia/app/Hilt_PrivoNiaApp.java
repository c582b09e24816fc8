/*
 * Application base that builds the app-wide Dagger singleton component and injects PrivoNiaApp
 * once. The ApplicationComponentManager is given a supplier that builds
 * DaggerPrivoNiaApp_HiltComponents_SingletonC with an ApplicationContextModule bound to this
 * application. generatedComponent() reaches that component through the manager. onCreate injects
 * before calling super.onCreate, so injected fields are set before the rest of the startup code
 * runs.
 */
package com.privonia.app;

import android.app.Application;
import androidx.annotation.CallSuper;
import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/** Hand-written stand-in for what Hilt's processor generates for @HiltAndroidApp. */
public abstract class Hilt_PrivoNiaApp extends Application implements GeneratedComponentManagerHolder {
  private boolean injected = false;

  private final ApplicationComponentManager componentManager = new ApplicationComponentManager(new ComponentSupplier() {
    @Override
    public Object get() {
      return DaggerPrivoNiaApp_HiltComponents_SingletonC.builder()
          .applicationContextModule(new ApplicationContextModule(Hilt_PrivoNiaApp.this))
          .build();
    }
  });

  @Override
  public final ApplicationComponentManager componentManager() {
    return componentManager;
  }

  @Override
  public final Object generatedComponent() {
    return componentManager().generatedComponent();
  }

  @CallSuper
  @Override
  public void onCreate() {
    hiltInternalInject();
    super.onCreate();
  }

  protected void hiltInternalInject() {
    // Flag set first, so repeated calls, including from subclasses, inject only once.
    if (!injected) {
      injected = true;
      ((PrivoNiaApp_GeneratedInjector) generatedComponent()).injectPrivoNiaApp(UnsafeCasts.<PrivoNiaApp>unsafeCast(this));
    }
  }
}
