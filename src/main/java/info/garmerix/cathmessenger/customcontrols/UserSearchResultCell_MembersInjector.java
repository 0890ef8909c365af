/*
 * Injects the single IMediaService dependency of a UserSearchResultCell. The provider stored at
 * creation is asked once per injectMembers call, and its value goes into the cell's mediaService
 * field.
 */
package info.garmerix.cathmessenger.customcontrols;

import dagger.MembersInjector;

import info.garmerix.cathmessenger.services.interfaces.IMediaService;

import javax.inject.Provider;

public final class UserSearchResultCell_MembersInjector
    implements MembersInjector<UserSearchResultCell> {
  private final Provider<IMediaService> mediaServiceProvider;

  public UserSearchResultCell_MembersInjector(Provider<IMediaService> mediaServiceProvider) {
    this.mediaServiceProvider = mediaServiceProvider;
  }

  public static MembersInjector<UserSearchResultCell> create(
      Provider<IMediaService> mediaServiceProvider) {
    return new UserSearchResultCell_MembersInjector(mediaServiceProvider);
  }

  @Override
  public void injectMembers(UserSearchResultCell instance) {
    // Null is refused with NullPointerException before the provider is asked.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.mediaService = mediaServiceProvider.get();
  }
}
