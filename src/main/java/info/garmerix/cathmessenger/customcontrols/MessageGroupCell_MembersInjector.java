/*
 * Gives a MessageGroupCell its conversation and media services through Dagger's MembersInjector.
 * create or the constructor stores both providers, and injectMembers reads each one once and
 * assigns the result to the cell's field of the same service type.
 */
package info.garmerix.cathmessenger.customcontrols;

import dagger.MembersInjector;

import info.garmerix.cathmessenger.services.interfaces.IConversationService;
import info.garmerix.cathmessenger.services.interfaces.IMediaService;

import javax.inject.Provider;

public final class MessageGroupCell_MembersInjector implements MembersInjector<MessageGroupCell> {
  private final Provider<IConversationService> conversationServiceProvider;

  private final Provider<IMediaService> mediaServiceProvider;

  public MessageGroupCell_MembersInjector(
      Provider<IConversationService> conversationServiceProvider,
      Provider<IMediaService> mediaServiceProvider) {
    this.conversationServiceProvider = conversationServiceProvider;
    this.mediaServiceProvider = mediaServiceProvider;
  }

  public static MembersInjector<MessageGroupCell> create(
      Provider<IConversationService> conversationServiceProvider,
      Provider<IMediaService> mediaServiceProvider) {
    return new MessageGroupCell_MembersInjector(
        conversationServiceProvider, mediaServiceProvider);
  }

  @Override
  public void injectMembers(MessageGroupCell instance) {
    // Checked first, so a null cell fails fast without any provider call.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The conversation service is set before the media service, so if the media provider throws,
    // only the conversation field has changed.
    instance.conversationService = conversationServiceProvider.get();
    instance.mediaService = mediaServiceProvider.get();
  }
}
