/*
 * A CathMessengerNotificationService that already exists gets its messageService field set from
 * the stored IMessageService Provider.
 */
package info.garmerix.cathmessenger.services.firebase;

import dagger.MembersInjector;

import info.garmerix.cathmessenger.services.interfaces.IMessageService;

import javax.inject.Provider;

public final class CathMessengerNotificationService_MembersInjector implements MembersInjector<CathMessengerNotificationService> {
  private final Provider<IMessageService> messageServiceProvider;

  public CathMessengerNotificationService_MembersInjector(
      Provider<IMessageService> messageServiceProvider) {
    this.messageServiceProvider = messageServiceProvider;
  }

  public static MembersInjector<CathMessengerNotificationService> create(
      Provider<IMessageService> messageServiceProvider) {
    return new CathMessengerNotificationService_MembersInjector(messageServiceProvider);
  }

  @Override
  public void injectMembers(CathMessengerNotificationService instance) {
    // A null instance fails with a NullPointerException before the provider is asked for anything.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The provider is called once per injection, so whether notification service instances share
    // one message service depends on it.
    instance.messageService = messageServiceProvider.get();
  }
}
