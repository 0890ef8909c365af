/*
 * Adapts ProvidersModule.resolveMessageProvider to a Factory. Each get() calls the module method
 * again with no caching, and create wraps a given module.
 */
package info.garmerix.cathmessenger.dependencyinjection;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import info.garmerix.cathmessenger.services.localdata.IMessageProvider;

public final class ProvidersModule_ResolveMessageProviderFactory
    implements Factory<IMessageProvider> {
  private final ProvidersModule module;

  public ProvidersModule_ResolveMessageProviderFactory(ProvidersModule module) {
    this.module = module;
  }

  @Override
  public IMessageProvider get() {
    // A null result from the module becomes an exception carrying this message rather than a null
    // dependency.
    return Preconditions.checkNotNull(
        module.resolveMessageProvider(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<IMessageProvider> create(ProvidersModule module) {
    return new ProvidersModule_ResolveMessageProviderFactory(module);
  }
}
