/*
 * Sets the messageService field on a MediaSectionController created elsewhere, using the
 * IMessageService Provider handed to this injector.
 */
package info.garmerix.cathmessenger.fragments.dialogs.chatdialog;

import dagger.MembersInjector;

import info.garmerix.cathmessenger.services.interfaces.IMessageService;

import java.util.Objects;

import javax.inject.Provider;

public final class MediaSectionController_MembersInjector implements MembersInjector<MediaSectionController> {
  private final Provider<IMessageService> messageServiceProvider;

  public MediaSectionController_MembersInjector(Provider<IMessageService> messageServiceProvider) {
    this.messageServiceProvider = messageServiceProvider;
  }

  public static MembersInjector<MediaSectionController> create(
      Provider<IMessageService> messageServiceProvider) {
    return new MediaSectionController_MembersInjector(messageServiceProvider);
  }

  @Override
  public void injectMembers(MediaSectionController instance) {
    // Stops with NullPointerException on a null controller, before the provider is used.
    Objects.requireNonNull(instance, "Cannot inject members into a null reference");
    // Each call reassigns the field, so injecting the same controller twice replaces the earlier
    // service with the provider's next result.
    instance.messageService = messageServiceProvider.get();
  }
}
