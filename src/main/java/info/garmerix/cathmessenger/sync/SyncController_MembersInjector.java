/*
 * Sets a SyncController's conversation and message service fields from two stored providers,
 * asking each provider for a value every time an instance is injected.
 */
package info.garmerix.cathmessenger.sync;

import dagger.MembersInjector;

import info.garmerix.cathmessenger.services.interfaces.IConversationService;
import info.garmerix.cathmessenger.services.interfaces.IMessageService;

import javax.inject.Provider;

public final class SyncController_MembersInjector
    implements MembersInjector<SyncController> {
  private final Provider<IConversationService> conversationServiceProvider;

  private final Provider<IMessageService> messageServiceProvider;

  /**
   * Only keeps the providers; no service is requested until injectMembers runs.
   */
  public SyncController_MembersInjector(
      Provider<IConversationService> conversationServiceProvider,
      Provider<IMessageService> messageServiceProvider) {
    this.conversationServiceProvider = conversationServiceProvider;
    this.messageServiceProvider = messageServiceProvider;
  }

  public static MembersInjector<SyncController> create(
      Provider<IConversationService> conversationServiceProvider,
      Provider<IMessageService> messageServiceProvider) {
    return new SyncController_MembersInjector(conversationServiceProvider, messageServiceProvider);
  }

  @Override
  public void injectMembers(SyncController instance) {
    // A null target fails here, before either provider is called.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Each provider's get() is called once per injection, conversation service first, then message
    // service.
    instance.conversationService = conversationServiceProvider.get();
    instance.messageService = messageServiceProvider.get();
  }
}
