/*
 * Supplies a ConversationCell with its conversation, message and media services through Dagger's
 * MembersInjector contract. The three providers are stored once, by create or the constructor.
 * Each injectMembers call then pulls one value from every provider and writes it into the cell's
 * field for that service type.
 */
package info.garmerix.cathmessenger.customcontrols;

import dagger.MembersInjector;

import info.garmerix.cathmessenger.services.interfaces.IConversationService;
import info.garmerix.cathmessenger.services.interfaces.IMediaService;
import info.garmerix.cathmessenger.services.interfaces.IMessageService;

import javax.inject.Provider;

public final class ConversationCell_MembersInjector implements MembersInjector<ConversationCell> {
  private final Provider<IConversationService> conversationServiceProvider;

  private final Provider<IMessageService> messageServiceProvider;

  private final Provider<IMediaService> mediaServiceProvider;

  public ConversationCell_MembersInjector(
      Provider<IConversationService> conversationServiceProvider,
      Provider<IMessageService> messageServiceProvider,
      Provider<IMediaService> mediaServiceProvider) {
    this.conversationServiceProvider = conversationServiceProvider;
    this.messageServiceProvider = messageServiceProvider;
    this.mediaServiceProvider = mediaServiceProvider;
  }

  public static MembersInjector<ConversationCell> create(
      Provider<IConversationService> conversationServiceProvider,
      Provider<IMessageService> messageServiceProvider,
      Provider<IMediaService> mediaServiceProvider) {
    return new ConversationCell_MembersInjector(
        conversationServiceProvider, messageServiceProvider, mediaServiceProvider);
  }

  @Override
  public void injectMembers(ConversationCell instance) {
    // Null is rejected up front, so no provider is queried for a missing cell.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Fields are assigned in this order. If a provider's get throws, the fields above it stay set
    // and those below keep their prior values.
    instance.conversationService = conversationServiceProvider.get();
    instance.messageService = messageServiceProvider.get();
    instance.mediaService = mediaServiceProvider.get();
  }
}
