/*
 * Completes a constructed PictureCropDialog by assigning its mediaService and userService fields,
 * each from its own Provider held by this injector.
 */
package info.garmerix.cathmessenger.fragments.dialogs;

import dagger.MembersInjector;

import info.garmerix.cathmessenger.services.interfaces.IMediaService;
import info.garmerix.cathmessenger.services.interfaces.IUserService;

import java.util.Objects;

import javax.inject.Provider;

public final class PictureCropDialog_MembersInjector implements MembersInjector<PictureCropDialog> {
  private final Provider<IMediaService> mediaServiceProvider;

  private final Provider<IUserService> userServiceProvider;

  public PictureCropDialog_MembersInjector(Provider<IMediaService> mediaServiceProvider,
      Provider<IUserService> userServiceProvider) {
    this.mediaServiceProvider = mediaServiceProvider;
    this.userServiceProvider = userServiceProvider;
  }

  public static MembersInjector<PictureCropDialog> create(
      Provider<IMediaService> mediaServiceProvider, Provider<IUserService> userServiceProvider) {
    return new PictureCropDialog_MembersInjector(mediaServiceProvider, userServiceProvider);
  }

  @Override
  public void injectMembers(PictureCropDialog instance) {
    // A null dialog throws NullPointerException before either provider is called.
    Objects.requireNonNull(instance, "Cannot inject members into a null reference");
    // Media is set before user; if the media provider throws, userService is left unassigned.
    instance.mediaService = mediaServiceProvider.get();
    // Each provider is queried once per injectMembers call.
    instance.userService = userServiceProvider.get();
  }
}
