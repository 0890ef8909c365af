/*
 * Adapts ServicesModule.resolveMediaService to a Factory. Each get() calls the module again and
 * nothing is cached; create wraps a given module.
 */
package info.garmerix.cathmessenger.dependencyinjection;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import info.garmerix.cathmessenger.services.interfaces.IMediaService;

public final class ServicesModule_ResolveMediaServiceFactory
    implements Factory<IMediaService> {
  private final ServicesModule module;

  public ServicesModule_ResolveMediaServiceFactory(ServicesModule module) {
    this.module = module;
  }

  @Override
  public IMediaService get() {
    // A null media service from the module becomes an exception with this message.
    return Preconditions.checkNotNull(
        module.resolveMediaService(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<IMediaService> create(ServicesModule module) {
    return new ServicesModule_ResolveMediaServiceFactory(module);
  }
}
