/*
 * Builds the processor for one replay action, choosing its class by the action's type. Each call
 * makes a new processor and hands it the action's raw JSON payload, the Android context and only
 * the injected services that kind of action uses. Types with no branch, and a NullPointerException
 * thrown while any branch builds its processor, both give an UnknownReplayActionProcessor instead.
 */
package info.garmerix.cathmessenger.replayactions

import android.content.Context
import info.garmerix.cathmessenger.models.ReplayAction
import info.garmerix.cathmessenger.models.ReplayActionType
import info.garmerix.cathmessenger.replayactions.processors.ConversationDeletedReplayActionProcessor
import info.garmerix.cathmessenger.replayactions.processors.ConversationRequestedReplayActionProcessor
import info.garmerix.cathmessenger.replayactions.processors.InterlocutorAddedToConversationReplayActionProcessor
import info.garmerix.cathmessenger.replayactions.processors.InterlocutorLeftConversationReplayActionProcessor
import info.garmerix.cathmessenger.replayactions.processors.MessageDeletedReplayActionProcessor
import info.garmerix.cathmessenger.replayactions.processors.MessageUpdatedReplayActionProcessor
import info.garmerix.cathmessenger.replayactions.processors.NewMessageReplayActionProcessor
import info.garmerix.cathmessenger.replayactions.processors.ProfilePictureUpdatedReplayActionProcessor
import info.garmerix.cathmessenger.replayactions.processors.UnknownReplayActionProcessor
import info.garmerix.cathmessenger.services.interfaces.IConversationService
import info.garmerix.cathmessenger.services.interfaces.IMediaService
import info.garmerix.cathmessenger.services.interfaces.IMessageService
import javax.inject.Inject

/**
 * The four injected dependencies are shared by every processor this factory creates, and the
 * factory keeps no other state.
 */
class ReplayActionsProcessorFactory @Inject constructor(
        private val context: Context,
        private val conversationService: IConversationService,
        private val messageService: IMessageService,
        private val mediaService: IMediaService
) {

    /**
     * Argument order follows each processor's own constructor, so it differs between branches:
     * NEW_MESSAGE_RECEIVED takes messageService before conversationService, while
     * CONVERSATION_REQUESTED takes them the other way round.
     */
    fun getProcessor(replayAction: ReplayAction): ICanProcessReplayAction {
        try {
            return when (replayAction.type) {
                ReplayActionType.CONVERSATION_REQUESTED -> ConversationRequestedReplayActionProcessor(replayAction.jsonPayload, context, conversationService, messageService)
                ReplayActionType.NEW_MESSAGE_RECEIVED -> NewMessageReplayActionProcessor(replayAction.jsonPayload, context, messageService, conversationService)
                ReplayActionType.INTERLOCUTOR_ADDED_TO_CONVERSATION -> InterlocutorAddedToConversationReplayActionProcessor(replayAction.jsonPayload, context, conversationService)
                ReplayActionType.INTERLOCUTOR_LEFT_CONVERSATION -> InterlocutorLeftConversationReplayActionProcessor(replayAction.jsonPayload, context, conversationService)
                // PROFILE_UPDATED goes to the profile picture processor, which gets mediaService
                // and no conversation or message service.
                ReplayActionType.PROFILE_UPDATED -> ProfilePictureUpdatedReplayActionProcessor(replayAction.jsonPayload, context, mediaService)
                ReplayActionType.CONVERSATION_DELETED -> ConversationDeletedReplayActionProcessor(replayAction.jsonPayload, context, conversationService)
                ReplayActionType.MESSAGE_UPDATED -> MessageUpdatedReplayActionProcessor(replayAction.jsonPayload, context, messageService, conversationService)
                ReplayActionType.MESSAGE_DELETED -> MessageDeletedReplayActionProcessor(replayAction.jsonPayload, context, messageService)
                else -> UnknownReplayActionProcessor()
            }
        }catch (e: NullPointerException) {
            // Only NullPointerException is caught here, so any other exception from building a
            // processor still reaches the caller.
            return UnknownReplayActionProcessor()
        }
    }

}
