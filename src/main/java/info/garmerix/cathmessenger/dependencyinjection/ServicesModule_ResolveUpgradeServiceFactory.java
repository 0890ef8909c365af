/*
 * Lets Dagger obtain an IUpgradeService by calling ServicesModule's resolveUpgradeService through
 * the Factory interface.
 */
package info.garmerix.cathmessenger.dependencyinjection;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import info.garmerix.cathmessenger.services.interfaces.IUpgradeService;

public final class ServicesModule_ResolveUpgradeServiceFactory implements Factory<IUpgradeService> {
  private final ServicesModule module;

  public ServicesModule_ResolveUpgradeServiceFactory(ServicesModule module) {
    this.module = module;
  }

  @Override
  public IUpgradeService get() {
    // Nothing is stored here, so whether callers share one instance depends on the module method;
    // a null return raises NullPointerException.
    return Preconditions.checkNotNull(module.resolveUpgradeService(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<IUpgradeService> create(ServicesModule module) {
    return new ServicesModule_ResolveUpgradeServiceFactory(module);
  }
}
