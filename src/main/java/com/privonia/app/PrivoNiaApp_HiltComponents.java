/*
 * Declares the Dagger component tree behind the app's Hilt setup. SingletonC is the root. Each
 * builder module's subcomponents attribute attaches one child to the component that lists it:
 * ServiceC and ActivityRetainedC under SingletonC, ActivityC and ViewModelC under
 * ActivityRetainedC, FragmentC and ViewC under ActivityC, and ViewWithFragmentC under FragmentC.
 * Each scope annotation ties a scoped binding to the lifetime of its component, and the @Binds
 * methods map Hilt's generic builder types onto each component's own Builder.
 */
package com.privonia.app;

import com.privonia.app.cast.CastService_GeneratedInjector;
import com.privonia.app.di.AppModule;
import com.privonia.app.ui.common.CastViewModel_HiltModules;
import com.privonia.app.ui.common.EpgViewModel_HiltModules;
import com.privonia.app.ui.detail.DetailViewModel_HiltModules;
import com.privonia.app.ui.futbol.FutbolViewModel_HiltModules;
import com.privonia.app.ui.home.HomeViewModel_HiltModules;
import com.privonia.app.ui.live.LiveViewModel_HiltModules;
import com.privonia.app.ui.mundo.MundoViewModel_HiltModules;
import com.privonia.app.ui.phone.PhonePlaybackViewModel_HiltModules;
import com.privonia.app.ui.player.PlayerViewModel_HiltModules;
import com.privonia.app.ui.pluto.PlutoViewModel_HiltModules;
import com.privonia.app.ui.ultra.UltraViewModel_HiltModules;
import com.privonia.app.ui.vod.VodPlayerViewModel_HiltModules;

import dagger.Binds;
import dagger.Component;
import dagger.Subcomponent;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.flags.HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_DefaultViewModelFactories_ActivityModule;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ViewModelModule;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_LifecycleModule;
import dagger.hilt.android.internal.managers.HiltWrapper_SavedStateHandleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

import javax.inject.Singleton;

public final class PrivoNiaApp_HiltComponents {
  private PrivoNiaApp_HiltComponents() {
  }

  /**
   * Child of SingletonC with no modules; implementing CastService_GeneratedInjector gives it that
   * interface's injection method.
   */
  @Subcomponent
  @dagger.hilt.android.scopes.ServiceScoped
  public static abstract class ServiceC implements CastService_GeneratedInjector,
      ServiceComponent,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ServiceComponentBuilder {
    }
  }

  /**
   * ActivityRetainedScoped, so it outlives activity configuration changes. Its KeyModule list
   * names the same twelve view models whose BindsModule appears under ViewModelC, so adding or
   * removing a view model touches both lists. Its two builder modules make ActivityC and
   * ViewModelC its children.
   */
  @Subcomponent(
      modules = {
      HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class,
      HiltWrapper_SavedStateHandleModule.class,
      CastViewModel_HiltModules.KeyModule.class,
      DetailViewModel_HiltModules.KeyModule.class,
      EpgViewModel_HiltModules.KeyModule.class,
      FutbolViewModel_HiltModules.KeyModule.class,
      HomeViewModel_HiltModules.KeyModule.class,
      LiveViewModel_HiltModules.KeyModule.class,
      MundoViewModel_HiltModules.KeyModule.class,
      PhonePlaybackViewModel_HiltModules.KeyModule.class,
      PlayerViewModel_HiltModules.KeyModule.class,
      PlutoViewModel_HiltModules.KeyModule.class,
      UltraViewModel_HiltModules.KeyModule.class,
      VodPlayerViewModel_HiltModules.KeyModule.class,
      ActivityCBuilderModule.class,
      ViewModelCBuilderModule.class
  }
  )
  @dagger.hilt.android.scopes.ActivityRetainedScoped
  public static abstract class ActivityRetainedC implements ActivityRetainedComponent,
      ActivityComponentManager.ActivityComponentBuilderEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ActivityRetainedComponentBuilder {
    }
  }

  /**
   * Implementing MainActivity_GeneratedInjector gives this component injectMainActivity. The view
   * model factory entry points supply Hilt view model factories to the activity, and its builder
   * modules attach FragmentC and ViewC.
   */
  @Subcomponent(
      modules = {
      HiltWrapper_ActivityModule.class,
      HiltWrapper_DefaultViewModelFactories_ActivityModule.class,
      FragmentCBuilderModule.class,
      ViewCBuilderModule.class
  }
  )
  @dagger.hilt.android.scopes.ActivityScoped
  public static abstract class ActivityC implements MainActivity_GeneratedInjector,
      ActivityComponent,
      DefaultViewModelFactories.ActivityEntryPoint,
      HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint,
      FragmentComponentManager.FragmentComponentBuilderEntryPoint,
      ViewComponentManager.ViewComponentBuilderEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ActivityComponentBuilder {
    }
  }

  /**
   * Holds the BindsModule of each view model, plus the HiltViewModelFactory module that builds
   * view models from those bindings. A ViewModelScoped binding lives only as long as one instance
   * of this component.
   */
  @Subcomponent(
      modules = {
      CastViewModel_HiltModules.BindsModule.class,
      DetailViewModel_HiltModules.BindsModule.class,
      EpgViewModel_HiltModules.BindsModule.class,
      FutbolViewModel_HiltModules.BindsModule.class,
      HiltWrapper_HiltViewModelFactory_ViewModelModule.class,
      HomeViewModel_HiltModules.BindsModule.class,
      LiveViewModel_HiltModules.BindsModule.class,
      MundoViewModel_HiltModules.BindsModule.class,
      PhonePlaybackViewModel_HiltModules.BindsModule.class,
      PlayerViewModel_HiltModules.BindsModule.class,
      PlutoViewModel_HiltModules.BindsModule.class,
      UltraViewModel_HiltModules.BindsModule.class,
      VodPlayerViewModel_HiltModules.BindsModule.class
  }
  )
  @dagger.hilt.android.scopes.ViewModelScoped
  public static abstract class ViewModelC implements ViewModelComponent,
      HiltViewModelFactory.ViewModelFactoriesEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewModelComponentBuilder {
    }
  }

  /**
   * Child of ActivityC with no modules; a ViewScoped binding is kept once per instance of this
   * component.
   */
  @Subcomponent
  @dagger.hilt.android.scopes.ViewScoped
  public static abstract class ViewC implements ViewComponent,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewComponentBuilder {
    }
  }

  /**
   * Child of ActivityC; its FragmentEntryPoint gives fragments the default view model factories.
   */
  @Subcomponent(
      modules = ViewWithFragmentCBuilderModule.class
  )
  @dagger.hilt.android.scopes.FragmentScoped
  public static abstract class FragmentC implements FragmentComponent,
      DefaultViewModelFactories.FragmentEntryPoint,
      ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends FragmentComponentBuilder {
    }
  }

  /**
   * Child of FragmentC for views inside a fragment; it has no scope annotation and no modules.
   */
  @Subcomponent
  public static abstract class ViewWithFragmentC implements ViewWithFragmentComponent,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewWithFragmentComponentBuilder {
    }
  }

  /**
   * Root component under Singleton scope, with AppModule and the application Context module. Its
   * builder entry points let Hilt's managers obtain the ActivityRetainedC and ServiceC builders.
   */
  @Component(
      modules = {
      AppModule.class,
      ApplicationContextModule.class,
      HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class,
      ActivityRetainedCBuilderModule.class,
      ServiceCBuilderModule.class
  }
  )
  @Singleton
  public static abstract class SingletonC implements PrivoNiaApp_GeneratedInjector,
      FragmentGetContextFix.FragmentGetContextFixEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
      ServiceComponentManager.ServiceComponentBuilderEntryPoint,
      SingletonComponent,
      GeneratedComponent {
  }

  @dagger.Module(
      subcomponents = ServiceC.class
  )
  interface ServiceCBuilderModule {
    @Binds
    ServiceComponentBuilder bind(ServiceC.Builder builder);
  }

  @dagger.Module(
      subcomponents = ActivityRetainedC.class
  )
  interface ActivityRetainedCBuilderModule {
    /**
     * Listed in SingletonC, which makes ActivityRetainedC a child of the root.
     */
    @Binds
    ActivityRetainedComponentBuilder bind(ActivityRetainedC.Builder builder);
  }

  @dagger.Module(
      subcomponents = ActivityC.class
  )
  interface ActivityCBuilderModule {
    /**
     * Listed in ActivityRetainedC, so each activity component is a child of the retained one.
     */
    @Binds
    ActivityComponentBuilder bind(ActivityC.Builder builder);
  }

  @dagger.Module(
      subcomponents = ViewModelC.class
  )
  interface ViewModelCBuilderModule {
    /**
     * Also listed in ActivityRetainedC, so view model components have the retained component as
     * parent, not the activity component.
     */
    @Binds
    ViewModelComponentBuilder bind(ViewModelC.Builder builder);
  }

  @dagger.Module(
      subcomponents = ViewC.class
  )
  interface ViewCBuilderModule {
    /**
     * Listed in ActivityC, which makes ViewC a child of the activity component.
     */
    @Binds
    ViewComponentBuilder bind(ViewC.Builder builder);
  }

  @dagger.Module(
      subcomponents = FragmentC.class
  )
  interface FragmentCBuilderModule {
    /**
     * Listed in ActivityC, which makes FragmentC a child of the activity component.
     */
    @Binds
    FragmentComponentBuilder bind(FragmentC.Builder builder);
  }

  @dagger.Module(
      subcomponents = ViewWithFragmentC.class
  )
  interface ViewWithFragmentCBuilderModule {
    /**
     * Listed in FragmentC, so ViewWithFragmentC can reach fragment-scoped bindings.
     */
    @Binds
    ViewWithFragmentComponentBuilder bind(ViewWithFragmentC.Builder builder);
  }
}
