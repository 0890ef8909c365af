/*
 * Fills the messageService field of a MainActivityIntentHandler that was constructed elsewhere,
 * pulling the value from an IMessageService Provider supplied at creation.
 */
package info.garmerix.cathmessenger.event.mainactivity;

import dagger.MembersInjector;

import info.garmerix.cathmessenger.services.interfaces.IMessageService;

import java.util.Objects;

import javax.inject.Provider;

public final class MainActivityIntentHandler_MembersInjector implements MembersInjector<MainActivityIntentHandler> {
  private final Provider<IMessageService> messageServiceProvider;

  public MainActivityIntentHandler_MembersInjector(Provider<IMessageService> messageServiceProvider) {
    this.messageServiceProvider = messageServiceProvider;
  }

  public static MembersInjector<MainActivityIntentHandler> create(
      Provider<IMessageService> messageServiceProvider) {
    return new MainActivityIntentHandler_MembersInjector(messageServiceProvider);
  }

  @Override
  public void injectMembers(MainActivityIntentHandler instance) {
    // A null instance fails immediately with NullPointerException before the provider is
    // consulted.
    Objects.requireNonNull(instance, "Cannot inject members into a null reference");
    // The provider is queried on each injection; sharing depends on its scoping.
    instance.messageService = messageServiceProvider.get();
  }
}
