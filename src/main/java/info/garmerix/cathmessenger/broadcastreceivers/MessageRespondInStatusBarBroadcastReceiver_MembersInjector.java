/*
 * Fills the messageService field of a MessageRespondInStatusBarBroadcastReceiver from a Dagger
 * Provider, so the receiver gets its IMessageService without building one itself. The constructor
 * and create only store the provider, and each injectMembers call asks it for one value.
 */
package info.garmerix.cathmessenger.broadcastreceivers;

import dagger.MembersInjector;

import info.garmerix.cathmessenger.services.interfaces.IMessageService;

import javax.inject.Provider;

public final class MessageRespondInStatusBarBroadcastReceiver_MembersInjector
    implements MembersInjector<MessageRespondInStatusBarBroadcastReceiver> {
  private final Provider<IMessageService> messageServiceProvider;

  public MessageRespondInStatusBarBroadcastReceiver_MembersInjector(
      Provider<IMessageService> messageServiceProvider) {
    this.messageServiceProvider = messageServiceProvider;
  }

  public static MembersInjector<MessageRespondInStatusBarBroadcastReceiver> create(
      Provider<IMessageService> messageServiceProvider) {
    return new MessageRespondInStatusBarBroadcastReceiver_MembersInjector(messageServiceProvider);
  }

  @Override
  public void injectMembers(MessageRespondInStatusBarBroadcastReceiver instance) {
    // A null receiver is refused before the provider is asked for anything.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.messageService = messageServiceProvider.get();
  }
}
