/*
 * Supplies the messageService field of an already constructed
 * ExternalShareConversationSelectorDialog from an IMessageService Provider held by this injector.
 */
package info.garmerix.cathmessenger.fragments.dialogs;

import dagger.MembersInjector;

import info.garmerix.cathmessenger.services.interfaces.IMessageService;

import java.util.Objects;

import javax.inject.Provider;

public final class ExternalShareConversationSelectorDialog_MembersInjector implements MembersInjector<ExternalShareConversationSelectorDialog> {
  private final Provider<IMessageService> messageServiceProvider;

  public ExternalShareConversationSelectorDialog_MembersInjector(
      Provider<IMessageService> messageServiceProvider) {
    this.messageServiceProvider = messageServiceProvider;
  }

  public static MembersInjector<ExternalShareConversationSelectorDialog> create(
      Provider<IMessageService> messageServiceProvider) {
    return new ExternalShareConversationSelectorDialog_MembersInjector(messageServiceProvider);
  }

  @Override
  public void injectMembers(ExternalShareConversationSelectorDialog instance) {
    // A null dialog throws NullPointerException with this message, so no provider call happens.
    Objects.requireNonNull(instance, "Cannot inject members into a null reference");
    // Each injection makes a fresh get call; the provider decides whether it returns a shared
    // instance.
    instance.messageService = messageServiceProvider.get();
  }
}
