/*
 * Gives a ServiceBus its serviceBusProvider field from a Provider captured by the constructor or
 * the static create factory. injectMembers throws on a null target and otherwise assigns one
 * provider result per call.
 */
package info.garmerix.cathmessenger.backend.servicebus;

import dagger.MembersInjector;

import info.garmerix.cathmessenger.localdataaccess.providers.servicebus.IServiceBusProvider;

import javax.inject.Provider;

public final class ServiceBus_MembersInjector implements MembersInjector<ServiceBus> {
  private final Provider<IServiceBusProvider> serviceBusProvider;

  public ServiceBus_MembersInjector(
      Provider<IServiceBusProvider> serviceBusProvider) {
    this.serviceBusProvider = serviceBusProvider;
  }

  public static MembersInjector<ServiceBus> create(
      Provider<IServiceBusProvider> serviceBusProvider) {
    return new ServiceBus_MembersInjector(serviceBusProvider);
  }

  @Override
  public void injectMembers(ServiceBus instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The field and the provider share the name serviceBusProvider: the left side is the target's
    // field, and the right side is this injector's Provider.
    instance.serviceBusProvider = serviceBusProvider.get();
  }
}
