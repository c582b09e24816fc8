/*
 * Service base that injects CastService through Hilt. onCreate calls inject() before
 * super.onCreate. inject() takes the component from a lazily created ServiceComponentManager,
 * casts it to CastService_GeneratedInjector and fills the fields, once, guarded by the injected
 * flag. So @Inject fields such as cast are set before onStartCommand runs.
 */
package com.privonia.app.cast;

import android.app.Service;
import androidx.annotation.CallSuper;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/** Hand-written in the form Hilt's processor generates for an @AndroidEntryPoint service. */
public abstract class Hilt_CastService extends Service implements GeneratedComponentManagerHolder {
  private volatile ServiceComponentManager componentManager;
  private final Object componentManagerLock = new Object();
  private boolean injected = false;

  Hilt_CastService() {
    super();
  }

  @CallSuper
  @Override
  public void onCreate() {
    inject();
    super.onCreate();
  }

  @Override
  public final Object generatedComponent() {
    return componentManager().generatedComponent();
  }

  protected ServiceComponentManager createComponentManager() {
    return new ServiceComponentManager(this);
  }

  @Override
  public final ServiceComponentManager componentManager() {
    // Double-checked locking on a volatile field, so concurrent callers create one manager.
    if (componentManager == null) {
      synchronized (componentManagerLock) {
        if (componentManager == null) {
          componentManager = createComponentManager();
        }
      }
    }
    return componentManager;
  }

  protected void inject() {
    if (!injected) {
      injected = true;
      ((CastService_GeneratedInjector) this.generatedComponent()).injectCastService(UnsafeCasts.<CastService>unsafeCast(this));
    }
  }
}
