/*
 * Supplies the local data provider interfaces to the providers graph, each built around the
 * GlobalState passed when the module is constructed.
 */
package info.garmerix.cathmessenger.dependencyinjection


import dagger.Module
import dagger.Provides

import info.garmerix.cathmessenger.GlobalState
import info.garmerix.cathmessenger.localdataaccess.providers.conversation.ConversationProvider
import info.garmerix.cathmessenger.localdataaccess.providers.message.MessageProvider
import info.garmerix.cathmessenger.localdataaccess.providers.servicebus.IServiceBusProvider
import info.garmerix.cathmessenger.localdataaccess.providers.servicebus.ServiceBusProvider
import info.garmerix.cathmessenger.services.localdata.IConversationProvider
import info.garmerix.cathmessenger.services.localdata.IMessageProvider

@Module
class ProvidersModule(private val applicationState: GlobalState) {
    @Provides
    fun resolveConversationProvider(): IConversationProvider {
        return ConversationProvider(applicationState)
    }

    @Provides
    fun resolveServiceBusProvider(): IServiceBusProvider {
        return ServiceBusProvider(applicationState)
    }

    @Provides
    fun resolveMessageProvider(): IMessageProvider {
        return MessageProvider(applicationState)
    }
}
