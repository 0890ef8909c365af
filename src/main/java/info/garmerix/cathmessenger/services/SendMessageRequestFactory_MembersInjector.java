/*
 * An existing SendMessageRequestFactory receives its mediaService field from the stored
 * IMediaService Provider when injectMembers is called.
 */
package info.garmerix.cathmessenger.services;

import dagger.MembersInjector;

import info.garmerix.cathmessenger.services.interfaces.IMediaService;

import javax.inject.Provider;

public final class SendMessageRequestFactory_MembersInjector implements MembersInjector<SendMessageRequestFactory> {
  private final Provider<IMediaService> mediaServiceProvider;

  public SendMessageRequestFactory_MembersInjector(Provider<IMediaService> mediaServiceProvider) {
    this.mediaServiceProvider = mediaServiceProvider;
  }

  public static MembersInjector<SendMessageRequestFactory> create(
      Provider<IMediaService> mediaServiceProvider) {
    return new SendMessageRequestFactory_MembersInjector(mediaServiceProvider);
  }

  @Override
  public void injectMembers(SendMessageRequestFactory instance) {
    // A null instance is rejected with a NullPointerException before any provider lookup.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Each call asks the provider anew, so whether factories share one media service depends on
    // that provider.
    instance.mediaService = mediaServiceProvider.get();
  }
}
