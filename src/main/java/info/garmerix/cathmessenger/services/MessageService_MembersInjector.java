/*
 * Injection for an existing MessageService fills its mediaService field with an IMediaService
 * taken from the stored Provider.
 */
package info.garmerix.cathmessenger.services;

import dagger.MembersInjector;

import info.garmerix.cathmessenger.services.interfaces.IMediaService;

import javax.inject.Provider;

public final class MessageService_MembersInjector implements MembersInjector<MessageService> {
  private final Provider<IMediaService> mediaServiceProvider;

  public MessageService_MembersInjector(Provider<IMediaService> mediaServiceProvider) {
    this.mediaServiceProvider = mediaServiceProvider;
  }

  public static MembersInjector<MessageService> create(
      Provider<IMediaService> mediaServiceProvider) {
    return new MessageService_MembersInjector(mediaServiceProvider);
  }

  @Override
  public void injectMembers(MessageService instance) {
    // A null instance is rejected with a NullPointerException before the provider is touched.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The provider is consulted per injection, so sharing of the media service depends on it.
    instance.mediaService = mediaServiceProvider.get();
  }
}
