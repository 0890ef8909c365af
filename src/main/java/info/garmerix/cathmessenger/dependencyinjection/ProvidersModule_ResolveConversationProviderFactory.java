/*
 * Adapts ProvidersModule.resolveConversationProvider to a Factory. Each get() calls the module
 * method again without caching, and the static create wraps a given module.
 */
package info.garmerix.cathmessenger.dependencyinjection;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import info.garmerix.cathmessenger.services.localdata.IConversationProvider;

public final class ProvidersModule_ResolveConversationProviderFactory
    implements Factory<IConversationProvider> {
  private final ProvidersModule module;

  public ProvidersModule_ResolveConversationProviderFactory(ProvidersModule module) {
    this.module = module;
  }

  @Override
  public IConversationProvider get() {
    // Turns a null result from the module into an exception with the message below instead of
    // passing null on.
    return Preconditions.checkNotNull(
        module.resolveConversationProvider(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<IConversationProvider> create(ProvidersModule module) {
    return new ProvidersModule_ResolveConversationProviderFactory(module);
  }
}
