/*
 * Provides an UnreadMessagesScanner with its messageService by assigning the result of an
 * IMessageService Provider to that field.
 */
package info.garmerix.cathmessenger.fragments.dialogs.chatdialog;

import dagger.MembersInjector;

import info.garmerix.cathmessenger.services.interfaces.IMessageService;

import java.util.Objects;

import javax.inject.Provider;

public final class UnreadMessagesScanner_MembersInjector implements MembersInjector<UnreadMessagesScanner> {
  private final Provider<IMessageService> messageServiceProvider;

  public UnreadMessagesScanner_MembersInjector(Provider<IMessageService> messageServiceProvider) {
    this.messageServiceProvider = messageServiceProvider;
  }

  public static MembersInjector<UnreadMessagesScanner> create(
      Provider<IMessageService> messageServiceProvider) {
    return new UnreadMessagesScanner_MembersInjector(messageServiceProvider);
  }

  @Override
  public void injectMembers(UnreadMessagesScanner instance) {
    // A null scanner fails here with NullPointerException before any service is fetched.
    Objects.requireNonNull(instance, "Cannot inject members into a null reference");
    // This is a direct field write, so messageService must be accessible from this package; the
    // provider is consulted on every call.
    instance.messageService = messageServiceProvider.get();
  }
}
