/*
 * Singleton Dagger graph built from ProvidersModule; its inject methods fill the @Inject members
 * of GlobalState, ServiceBus and ServicesModule with local data providers.
 */
package info.garmerix.cathmessenger.dependencyinjection

import dagger.Component

import info.garmerix.cathmessenger.GlobalState
import info.garmerix.cathmessenger.backend.servicebus.ServiceBus

import javax.inject.Singleton

@Singleton
@Component(modules = [ProvidersModule::class])
interface ProvidersComponent {
    fun inject(application: GlobalState)
    fun inject(serviceBus: ServiceBus)
    fun inject(servicesModule: ServicesModule)
}
