/*
 * Dagger component that wires ProvidersModule's bindings into the ServicesModule and ServiceBus
 * objects handed to it. A Builder must be given the module; build then runs the private
 * constructor, which calls initialize once. initialize creates factories over that module and
 * members injectors over those factories. Each inject overload then delegates to its injector, and
 * GlobalState is accepted but receives nothing.
 */
package info.garmerix.cathmessenger.dependencyinjection;

import dagger.MembersInjector;
import dagger.internal.MembersInjectors;
import dagger.internal.Preconditions;

import info.garmerix.cathmessenger.GlobalState;
import info.garmerix.cathmessenger.backend.servicebus.ServiceBus;
import info.garmerix.cathmessenger.backend.servicebus.ServiceBus_MembersInjector;
import info.garmerix.cathmessenger.localdataaccess.providers.servicebus.IServiceBusProvider;
import info.garmerix.cathmessenger.services.localdata.IConversationProvider;
import info.garmerix.cathmessenger.services.localdata.IMessageProvider;

import javax.inject.Provider;

public final class DaggerProvidersComponent implements ProvidersComponent {
  private Provider<IConversationProvider> resolveConversationProvider;

  private Provider<IMessageProvider> resolveMessageProvider;

  private MembersInjector<ServicesModule> servicesModuleMembersInjector;

  private Provider<IServiceBusProvider> resolveServiceBusProvider;

  private MembersInjector<ServiceBus> serviceBusMembersInjector;

  private DaggerProvidersComponent(Builder builder) {

    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * builder.providersModule is non-null here, because build throws before constructing the
   * component otherwise.
   */
  private void initialize(final Builder builder) {

    this.resolveConversationProvider =
        ProvidersModule_ResolveConversationProviderFactory.create(builder.providersModule);

    this.resolveMessageProvider =
        ProvidersModule_ResolveMessageProviderFactory.create(builder.providersModule);

    // This must come after the two providers above, since it receives them; placed earlier, it
    // would be passed null fields.
    this.servicesModuleMembersInjector =
        ServicesModule_MembersInjector.create(
            resolveConversationProvider, resolveMessageProvider);

    this.resolveServiceBusProvider =
        ProvidersModule_ResolveServiceBusProviderFactory.create(builder.providersModule);

    this.serviceBusMembersInjector =
        ServiceBus_MembersInjector.create(
            resolveServiceBusProvider);
  }

  @Override
  public void inject(ServicesModule servicesModule) {
    servicesModuleMembersInjector.injectMembers(servicesModule);
  }

  @Override
  public void inject(GlobalState globalState) {
    // The no-op injector leaves globalState unchanged, so this call has no effect on its fields.
    MembersInjectors.<GlobalState>noOp().injectMembers(globalState);
  }

  @Override
  public void inject(ServiceBus serviceBus) {
    serviceBusMembersInjector.injectMembers(serviceBus);
  }

  public static final class Builder {
    private ProvidersModule providersModule;

    private Builder() {}

    public ProvidersComponent build() {
      // Without a module the factories would have nothing to draw from, so build refuses with
      // IllegalStateException naming the module's class.
      if (providersModule == null) {
        throw new IllegalStateException(
            ProvidersModule.class.getCanonicalName() + " must be set");
      }
      return new DaggerProvidersComponent(this);
    }

    public Builder providersModule(ProvidersModule providersModule) {
      // A null argument throws NullPointerException here, rather than surfacing later in build.
      this.providersModule = Preconditions.checkNotNull(providersModule);
      return this;
    }
  }
}
