/*
 * Injection for ReplayActionsController takes a ReplayActionsProcessorFactory from the Provider
 * given at construction or through create, and stores it on an already built controller.
 */
package info.garmerix.cathmessenger.replayactions;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Sets ReplayActionsController.factory through the field, not through a constructor.
 */
public final class ReplayActionsController_MembersInjector implements MembersInjector<ReplayActionsController> {
  private final Provider<ReplayActionsProcessorFactory> factoryProvider;

  public ReplayActionsController_MembersInjector(
      Provider<ReplayActionsProcessorFactory> factoryProvider) {
    this.factoryProvider = factoryProvider;
  }

  public static MembersInjector<ReplayActionsController> create(
      Provider<ReplayActionsProcessorFactory> factoryProvider) {
    return new ReplayActionsController_MembersInjector(factoryProvider);
  }

  @Override
  public void injectMembers(ReplayActionsController instance) {
    // The null check comes first, so the provider is never asked for a factory when there is
    // nothing to inject into.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The provider is asked again on every call, so whether controllers share one factory depends
    // on that provider.
    instance.factory = factoryProvider.get();
  }
}
