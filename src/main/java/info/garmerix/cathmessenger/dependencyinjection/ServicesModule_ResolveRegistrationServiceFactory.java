/*
 * Exposes ServicesModule's resolveRegistrationService through Dagger's Factory interface, so a
 * component can obtain an IRegistrationService whenever it needs one.
 */
package info.garmerix.cathmessenger.dependencyinjection;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import info.garmerix.cathmessenger.services.interfaces.IRegistrationService;

public final class ServicesModule_ResolveRegistrationServiceFactory implements Factory<IRegistrationService> {
  private final ServicesModule module;

  public ServicesModule_ResolveRegistrationServiceFactory(ServicesModule module) {
    this.module = module;
  }

  @Override
  public IRegistrationService get() {
    // Each call delegates to the module again; a null result throws NullPointerException instead
    // of being handed on.
    return Preconditions.checkNotNull(module.resolveRegistrationService(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<IRegistrationService> create(ServicesModule module) {
    return new ServicesModule_ResolveRegistrationServiceFactory(module);
  }
}
