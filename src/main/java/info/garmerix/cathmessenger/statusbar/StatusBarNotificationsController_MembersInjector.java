/*
 * An existing StatusBarNotificationsController gets two fields, conversationService and
 * messageService. Each is set from its own Provider, stored at construction or through create.
 */
package info.garmerix.cathmessenger.statusbar;

import dagger.MembersInjector;

import info.garmerix.cathmessenger.services.interfaces.IConversationService;
import info.garmerix.cathmessenger.services.interfaces.IMessageService;

import javax.inject.Provider;

public final class StatusBarNotificationsController_MembersInjector implements MembersInjector<StatusBarNotificationsController> {
  private final Provider<IConversationService> conversationServiceProvider;

  private final Provider<IMessageService> messageServiceProvider;

  public StatusBarNotificationsController_MembersInjector(
      Provider<IConversationService> conversationServiceProvider,
      Provider<IMessageService> messageServiceProvider) {
    this.conversationServiceProvider = conversationServiceProvider;
    this.messageServiceProvider = messageServiceProvider;
  }

  public static MembersInjector<StatusBarNotificationsController> create(
      Provider<IConversationService> conversationServiceProvider,
      Provider<IMessageService> messageServiceProvider) {
    return new StatusBarNotificationsController_MembersInjector(conversationServiceProvider, messageServiceProvider);
  }

  @Override
  public void injectMembers(StatusBarNotificationsController instance) {
    // A null instance is rejected before either provider is called.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The conversation service is assigned first, then the message service. Each provider is asked
    // again on every injection, so sharing across controllers depends on the providers.
    instance.conversationService = conversationServiceProvider.get();
    instance.messageService = messageServiceProvider.get();
  }
}
