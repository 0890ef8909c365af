/*
 * An existing DirectContactsShareChooserService gets two fields, conversationService and
 * mediaService. Each value comes from its own Provider, stored at construction or through create.
 * Both are assigned in one injectMembers call.
 */
package info.garmerix.cathmessenger.services.android;

import dagger.MembersInjector;

import info.garmerix.cathmessenger.services.interfaces.IConversationService;
import info.garmerix.cathmessenger.services.interfaces.IMediaService;

import javax.inject.Provider;

public final class DirectContactsShareChooserService_MembersInjector implements MembersInjector<DirectContactsShareChooserService> {
  private final Provider<IConversationService> conversationServiceProvider;

  private final Provider<IMediaService> mediaServiceProvider;

  public DirectContactsShareChooserService_MembersInjector(
      Provider<IConversationService> conversationServiceProvider,
      Provider<IMediaService> mediaServiceProvider) {
    this.conversationServiceProvider = conversationServiceProvider;
    this.mediaServiceProvider = mediaServiceProvider;
  }

  public static MembersInjector<DirectContactsShareChooserService> create(
      Provider<IConversationService> conversationServiceProvider,
      Provider<IMediaService> mediaServiceProvider) {
    return new DirectContactsShareChooserService_MembersInjector(conversationServiceProvider, mediaServiceProvider);
  }

  @Override
  public void injectMembers(DirectContactsShareChooserService instance) {
    // A null instance is rejected before either provider is used, so neither is asked for a value.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The conversation service is fetched and assigned before the media service. Each provider is
    // consulted on every call, so sharing between instances depends on those providers.
    instance.conversationService = conversationServiceProvider.get();
    instance.mediaService = mediaServiceProvider.get();
  }
}
