/*
 * Fills a ChatDialog's conversationService and messageService fields from two Providers stored at
 * construction; the dialog itself is built elsewhere and handed to injectMembers.
 */
package info.garmerix.cathmessenger.fragments.dialogs.chatdialog;

import dagger.MembersInjector;

import info.garmerix.cathmessenger.services.interfaces.IConversationService;
import info.garmerix.cathmessenger.services.interfaces.IMessageService;

import java.util.Objects;

import javax.inject.Provider;

public final class ChatDialog_MembersInjector implements MembersInjector<ChatDialog> {
  private final Provider<IConversationService> conversationServiceProvider;

  private final Provider<IMessageService> messageServiceProvider;

  public ChatDialog_MembersInjector(Provider<IConversationService> conversationServiceProvider,
      Provider<IMessageService> messageServiceProvider) {
    this.conversationServiceProvider = conversationServiceProvider;
    this.messageServiceProvider = messageServiceProvider;
  }

  /**
   * Static factory equivalent to the constructor, with the conversation provider first and the
   * message provider second.
   */
  public static MembersInjector<ChatDialog> create(
      Provider<IConversationService> conversationServiceProvider,
      Provider<IMessageService> messageServiceProvider) {
    return new ChatDialog_MembersInjector(conversationServiceProvider, messageServiceProvider);
  }

  @Override
  public void injectMembers(ChatDialog instance) {
    // A null dialog throws NullPointerException and neither provider is called.
    Objects.requireNonNull(instance, "Cannot inject members into a null reference");
    instance.conversationService = conversationServiceProvider.get();
    // Assigned after conversationService; an exception from the message provider leaves only the
    // first field set.
    instance.messageService = messageServiceProvider.get();
  }
}
