/*
 * Fills the four injected fields of MainActivity. injectMembers asks each provider for a value
 * with get() and passes it to the matching static inject method, which assigns the field directly.
 * The order is cast, player, recent, receiver. Whether get() returns a shared or a fresh object
 * depends on the binding behind each provider.
 */
package com.privonia.app;

import com.privonia.app.cast.DlnaCast;
import com.privonia.app.cast.EpicReceiver;
import com.privonia.app.ui.home.RecentStore;
import com.privonia.domain.port.PlayerEngine;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<DlnaCast> castProvider;

  private final Provider<PlayerEngine> playerProvider;

  private final Provider<RecentStore> recentProvider;

  private final Provider<EpicReceiver> receiverProvider;

  public MainActivity_MembersInjector(Provider<DlnaCast> castProvider,
      Provider<PlayerEngine> playerProvider, Provider<RecentStore> recentProvider,
      Provider<EpicReceiver> receiverProvider) {
    this.castProvider = castProvider;
    this.playerProvider = playerProvider;
    this.recentProvider = recentProvider;
    this.receiverProvider = receiverProvider;
  }

  public static MembersInjector<MainActivity> create(Provider<DlnaCast> castProvider,
      Provider<PlayerEngine> playerProvider, Provider<RecentStore> recentProvider,
      Provider<EpicReceiver> receiverProvider) {
    return new MainActivity_MembersInjector(castProvider, playerProvider, recentProvider, receiverProvider);
  }

  /**
   * If any provider throws, injection stops and the later fields stay unset.
   */
  @Override
  public void injectMembers(MainActivity instance) {
    injectCast(instance, castProvider.get());
    injectPlayer(instance, playerProvider.get());
    injectRecent(instance, recentProvider.get());
    injectReceiver(instance, receiverProvider.get());
  }

  /**
   * Static, so a component can set this one field without building this class; the field cannot be
   * private, since it is assigned from here.
   */
  public static void injectCast(MainActivity instance, DlnaCast cast) {
    instance.cast = cast;
  }

  public static void injectPlayer(MainActivity instance, PlayerEngine player) {
    instance.player = player;
  }

  public static void injectRecent(MainActivity instance, RecentStore recent) {
    instance.recent = recent;
  }

  public static void injectReceiver(MainActivity instance, EpicReceiver receiver) {
    instance.receiver = receiver;
  }
}
