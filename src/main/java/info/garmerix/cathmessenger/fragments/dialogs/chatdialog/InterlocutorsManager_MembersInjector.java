/*
 * Injects an InterlocutorsManager with an IMessageService and an IConversationService taken from
 * Providers kept by this injector, assigning straight to its fields.
 */
package info.garmerix.cathmessenger.fragments.dialogs.chatdialog;

import dagger.MembersInjector;

import info.garmerix.cathmessenger.services.interfaces.IConversationService;
import info.garmerix.cathmessenger.services.interfaces.IMessageService;

import java.util.Objects;

import javax.inject.Provider;

public final class InterlocutorsManager_MembersInjector implements MembersInjector<InterlocutorsManager> {
  private final Provider<IMessageService> messageServiceProvider;

  private final Provider<IConversationService> conversationServiceProvider;

  public InterlocutorsManager_MembersInjector(Provider<IMessageService> messageServiceProvider,
      Provider<IConversationService> conversationServiceProvider) {
    this.messageServiceProvider = messageServiceProvider;
    this.conversationServiceProvider = conversationServiceProvider;
  }

  /**
   * Expects the message provider first and the conversation provider second, the same order the
   * constructor uses.
   */
  public static MembersInjector<InterlocutorsManager> create(
      Provider<IMessageService> messageServiceProvider,
      Provider<IConversationService> conversationServiceProvider) {
    return new InterlocutorsManager_MembersInjector(messageServiceProvider, conversationServiceProvider);
  }

  @Override
  public void injectMembers(InterlocutorsManager instance) {
    // Null instances are rejected with NullPointerException before any service lookup.
    Objects.requireNonNull(instance, "Cannot inject members into a null reference");
    // The message service is fetched first; if its provider throws, conversationService stays
    // untouched.
    instance.messageService = messageServiceProvider.get();
    instance.conversationService = conversationServiceProvider.get();
  }
}
