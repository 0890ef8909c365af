/*
 * Assigns a ThumbnailsAdapter's mediaService from an IMediaService Provider, for an adapter
 * constructed elsewhere.
 */
package info.garmerix.cathmessenger.fragments.dialogs.chatdialog;

import dagger.MembersInjector;

import info.garmerix.cathmessenger.services.interfaces.IMediaService;

import java.util.Objects;

import javax.inject.Provider;

public final class ThumbnailsAdapter_MembersInjector implements MembersInjector<ThumbnailsAdapter> {
  private final Provider<IMediaService> mediaServiceProvider;

  public ThumbnailsAdapter_MembersInjector(Provider<IMediaService> mediaServiceProvider) {
    this.mediaServiceProvider = mediaServiceProvider;
  }

  public static MembersInjector<ThumbnailsAdapter> create(
      Provider<IMediaService> mediaServiceProvider) {
    return new ThumbnailsAdapter_MembersInjector(mediaServiceProvider);
  }

  @Override
  public void injectMembers(ThumbnailsAdapter instance) {
    // A null adapter throws NullPointerException carrying this message.
    Objects.requireNonNull(instance, "Cannot inject members into a null reference");
    // The provider is asked once per injection; whether the adapter shares a media service with
    // others depends on that provider.
    instance.mediaService = mediaServiceProvider.get();
  }
}
