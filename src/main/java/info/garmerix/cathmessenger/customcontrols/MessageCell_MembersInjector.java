/*
 * Fills a MessageCell's media, conversation and message service fields from Dagger providers
 * stored when the injector is made. create is a static factory that does nothing beyond the
 * constructor. injectMembers is the only place the providers are read, once per field on each
 * call.
 */
package info.garmerix.cathmessenger.customcontrols;

import dagger.MembersInjector;

import info.garmerix.cathmessenger.services.interfaces.IConversationService;
import info.garmerix.cathmessenger.services.interfaces.IMediaService;
import info.garmerix.cathmessenger.services.interfaces.IMessageService;

import javax.inject.Provider;

public final class MessageCell_MembersInjector implements MembersInjector<MessageCell> {
  private final Provider<IMediaService> mediaServiceProvider;

  private final Provider<IConversationService> conversationServiceProvider;

  private final Provider<IMessageService> messageServiceProvider;

  public MessageCell_MembersInjector(
      Provider<IMediaService> mediaServiceProvider,
      Provider<IConversationService> conversationServiceProvider,
      Provider<IMessageService> messageServiceProvider) {
    this.mediaServiceProvider = mediaServiceProvider;
    this.conversationServiceProvider = conversationServiceProvider;
    this.messageServiceProvider = messageServiceProvider;
  }

  public static MembersInjector<MessageCell> create(
      Provider<IMediaService> mediaServiceProvider,
      Provider<IConversationService> conversationServiceProvider,
      Provider<IMessageService> messageServiceProvider) {
    return new MessageCell_MembersInjector(
        mediaServiceProvider, conversationServiceProvider, messageServiceProvider);
  }

  @Override
  public void injectMembers(MessageCell instance) {
    // A null cell raises NullPointerException before any provider is touched.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Assignment runs media, then conversation, then message. A failure in one provider's get
    // leaves the earlier fields written and the later ones untouched.
    instance.mediaService = mediaServiceProvider.get();
    instance.conversationService = conversationServiceProvider.get();
    instance.messageService = messageServiceProvider.get();
  }
}
