/*
 * Sets the mediaService field of a SidebarController from a provider stored at construction, with
 * create as a static factory over the constructor. injectMembers rejects a null target with a
 * NullPointerException before calling the provider.
 */
package info.garmerix.cathmessenger;

import dagger.MembersInjector;

import info.garmerix.cathmessenger.services.interfaces.IMediaService;

import javax.inject.Provider;

public final class SidebarController_MembersInjector implements MembersInjector<SidebarController> {
  private final Provider<IMediaService> mediaServiceProvider;

  public SidebarController_MembersInjector(
      Provider<IMediaService> mediaServiceProvider) {
    this.mediaServiceProvider = mediaServiceProvider;
  }

  public static MembersInjector<SidebarController> create(
      Provider<IMediaService> mediaServiceProvider) {
    return new SidebarController_MembersInjector(mediaServiceProvider);
  }

  @Override
  public void injectMembers(SidebarController instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The provider is queried on every injection rather than once at construction.
    instance.mediaService = mediaServiceProvider.get();
  }
}
