/*
 * Adapts ProvidersModule.resolveServiceBusProvider to a Factory. Each get() asks the module again
 * and keeps nothing between calls; create wraps the module it is given.
 */
package info.garmerix.cathmessenger.dependencyinjection;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import info.garmerix.cathmessenger.localdataaccess.providers.servicebus.IServiceBusProvider;

public final class ProvidersModule_ResolveServiceBusProviderFactory
    implements Factory<IServiceBusProvider> {
  private final ProvidersModule module;

  public ProvidersModule_ResolveServiceBusProviderFactory(ProvidersModule module) {
    this.module = module;
  }

  @Override
  public IServiceBusProvider get() {
    // A module that returns null here raises an exception with the message below instead of
    // injecting null.
    return Preconditions.checkNotNull(
        module.resolveServiceBusProvider(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<IServiceBusProvider> create(ProvidersModule module) {
    return new ProvidersModule_ResolveServiceBusProviderFactory(module);
  }
}
