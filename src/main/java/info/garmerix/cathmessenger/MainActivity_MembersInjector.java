/*
 * Fills a MainActivity's conversationService and upgradeService fields from two providers held
 * since construction. create is a static factory that only wraps the constructor, and
 * injectMembers must run on an existing activity before those fields are read.
 */
package info.garmerix.cathmessenger;

import dagger.MembersInjector;

import info.garmerix.cathmessenger.services.interfaces.IConversationService;
import info.garmerix.cathmessenger.services.interfaces.IUpgradeService;

import javax.inject.Provider;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<IConversationService> conversationServiceProvider;

  private final Provider<IUpgradeService> upgradeServiceProvider;

  public MainActivity_MembersInjector(
      Provider<IConversationService> conversationServiceProvider,
      Provider<IUpgradeService> upgradeServiceProvider) {
    this.conversationServiceProvider = conversationServiceProvider;
    this.upgradeServiceProvider = upgradeServiceProvider;
  }

  public static MembersInjector<MainActivity> create(
      Provider<IConversationService> conversationServiceProvider,
      Provider<IUpgradeService> upgradeServiceProvider) {
    return new MainActivity_MembersInjector(conversationServiceProvider, upgradeServiceProvider);
  }

  @Override
  public void injectMembers(MainActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Each call asks the providers again, so whether two activities share a service depends on how
    // each provider is bound; a null instance fails above before either provider is touched.
    instance.conversationService = conversationServiceProvider.get();
    instance.upgradeService = upgradeServiceProvider.get();
  }
}
