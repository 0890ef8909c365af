/*
 * Adapts ServicesModule.resolveApplicationContext to a Factory. Each get() calls the module again
 * with no caching, and create wraps the module it is given.
 */
package info.garmerix.cathmessenger.dependencyinjection;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ServicesModule_ResolveApplicationContextFactory
    implements Factory<Context> {
  private final ServicesModule module;

  public ServicesModule_ResolveApplicationContextFactory(ServicesModule module) {
    this.module = module;
  }

  @Override
  public Context get() {
    // A null context from the module becomes an exception with this message.
    return Preconditions.checkNotNull(
        module.resolveApplicationContext(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Context> create(ServicesModule module) {
    return new ServicesModule_ResolveApplicationContextFactory(module);
  }
}
