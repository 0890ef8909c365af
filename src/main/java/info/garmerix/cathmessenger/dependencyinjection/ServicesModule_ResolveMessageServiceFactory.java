/*
 * Wraps ServicesModule's resolveMessageService as a Dagger Factory of IMessageService; get asks
 * the module afresh on each call, with no caching here.
 */
package info.garmerix.cathmessenger.dependencyinjection;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import info.garmerix.cathmessenger.services.interfaces.IMessageService;

public final class ServicesModule_ResolveMessageServiceFactory implements Factory<IMessageService> {
  private final ServicesModule module;

  public ServicesModule_ResolveMessageServiceFactory(ServicesModule module) {
    this.module = module;
  }

  @Override
  public IMessageService get() {
    // A null from the module fails fast with NullPointerException carrying this message.
    return Preconditions.checkNotNull(module.resolveMessageService(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<IMessageService> create(ServicesModule module) {
    return new ServicesModule_ResolveMessageServiceFactory(module);
  }
}
