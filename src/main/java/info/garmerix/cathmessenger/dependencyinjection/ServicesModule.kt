/*
 * Builds the service implementations for the services graph from GlobalState and the two local
 * data providers. Constructing the module at once pulls those providers from
 * GlobalState.providersComponentGraph, so that graph must already be set up. Each provide method
 * then builds a new service object on every call.
 */
package info.garmerix.cathmessenger.dependencyinjection

import android.content.Context

import dagger.Module
import dagger.Provides

import info.garmerix.cathmessenger.GlobalState
import info.garmerix.cathmessenger.services.MessageService
import info.garmerix.cathmessenger.services.RegistrationService
import info.garmerix.cathmessenger.services.UpgradeService
import info.garmerix.cathmessenger.services.UserService
import info.garmerix.cathmessenger.services.conversation.ConversationService
import info.garmerix.cathmessenger.services.interfaces.IConversationService
import info.garmerix.cathmessenger.services.interfaces.IMediaService
import info.garmerix.cathmessenger.services.interfaces.IMessageService
import info.garmerix.cathmessenger.services.interfaces.IRegistrationService
import info.garmerix.cathmessenger.services.interfaces.IUpgradeService
import info.garmerix.cathmessenger.services.interfaces.IUserService
import info.garmerix.cathmessenger.services.localdata.IConversationProvider
import info.garmerix.cathmessenger.services.localdata.IMessageProvider
import info.garmerix.cathmessenger.services.media.MediaService

import javax.inject.Inject

@Module
class ServicesModule(private val applicationState: GlobalState) {
    /**
     * Only the inject call in init sets this field, and reading it before that throws
     * UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var conversationProvider: IConversationProvider

    @Inject
    lateinit var messageProvider: IMessageProvider

    init {
        GlobalState.providersComponentGraph.inject(this)
    }

    @Provides
    fun resolveConversationService(): IConversationService {
        // The media service comes from a direct call to resolveMediaService rather than through
        // Dagger, so each conversation service gets its own MediaService, separate from any
        // injected IMediaService.
        return ConversationService(applicationState, conversationProvider, resolveMediaService())
    }

    @Provides
    fun resolveMessageService(): IMessageService {
        return MessageService(applicationState, messageProvider, conversationProvider)
    }

    @Provides
    fun resolveUserService(): IUserService {
        return UserService(applicationState)
    }

    @Provides
    fun resolveRegistrationService(): IRegistrationService {
        return RegistrationService(applicationState)
    }

    @Provides
    fun resolveMediaService(): IMediaService {
        return MediaService(applicationState, conversationProvider, messageProvider)
    }

    @Provides
    fun resolveUpgradeService(): IUpgradeService {
        return UpgradeService(applicationState)
    }

    /**
     * GlobalState serves as the graph's Context, so anything that injects a Context receives the
     * application object.
     */
    @Provides
    fun resolveApplicationContext(): Context {
        return applicationState
    }
}
