/*
 * Adapts ServicesModule.resolveConversationService to a Factory. Each get() calls the module
 * method anew and keeps no value, and create wraps the given module.
 */
package info.garmerix.cathmessenger.dependencyinjection;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import info.garmerix.cathmessenger.services.interfaces.IConversationService;

public final class ServicesModule_ResolveConversationServiceFactory
    implements Factory<IConversationService> {
  private final ServicesModule module;

  public ServicesModule_ResolveConversationServiceFactory(ServicesModule module) {
    this.module = module;
  }

  @Override
  public IConversationService get() {
    // A null service from the module raises an exception carrying this message instead of reaching
    // an injected field.
    return Preconditions.checkNotNull(
        module.resolveConversationService(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<IConversationService> create(ServicesModule module) {
    return new ServicesModule_ResolveConversationServiceFactory(module);
  }
}
