/*
 * Gives a LoadHistoryController its messageService by reading an IMessageService Provider supplied
 * through the constructor or create.
 */
package info.garmerix.cathmessenger.fragments.dialogs.chatdialog;

import dagger.MembersInjector;

import info.garmerix.cathmessenger.services.interfaces.IMessageService;

import java.util.Objects;

import javax.inject.Provider;

public final class LoadHistoryController_MembersInjector implements MembersInjector<LoadHistoryController> {
  private final Provider<IMessageService> messageServiceProvider;

  public LoadHistoryController_MembersInjector(Provider<IMessageService> messageServiceProvider) {
    this.messageServiceProvider = messageServiceProvider;
  }

  public static MembersInjector<LoadHistoryController> create(
      Provider<IMessageService> messageServiceProvider) {
    return new LoadHistoryController_MembersInjector(messageServiceProvider);
  }

  @Override
  public void injectMembers(LoadHistoryController instance) {
    // A null controller raises NullPointerException with this message.
    Objects.requireNonNull(instance, "Cannot inject members into a null reference");
    // There is one provider call per injection, and because the field is assigned directly it
    // cannot be private in LoadHistoryController.
    instance.messageService = messageServiceProvider.get();
  }
}
