/*
 * Bridges ServicesModule's resolveUserService to Dagger's Factory of IUserService, holding only
 * the module reference it delegates to.
 */
package info.garmerix.cathmessenger.dependencyinjection;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import info.garmerix.cathmessenger.services.interfaces.IUserService;

public final class ServicesModule_ResolveUserServiceFactory implements Factory<IUserService> {
  private final ServicesModule module;

  public ServicesModule_ResolveUserServiceFactory(ServicesModule module) {
    this.module = module;
  }

  @Override
  public IUserService get() {
    return Preconditions.checkNotNull(module.resolveUserService(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static entry point equivalent to the constructor; the module passed in is the one every later
   * get call uses.
   */
  public static Factory<IUserService> create(ServicesModule module) {
    return new ServicesModule_ResolveUserServiceFactory(module);
  }
}
