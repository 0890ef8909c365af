/*
 * Applies a replayed "interlocutor left" action by marking, through the conversation service, that
 * the payload's interlocutor has left the payload's conversation. The processor hands its payload
 * string and model class to the base processor, and process reads the resulting payload; on
 * success the payload itself goes to onFinished.
 */
package info.garmerix.cathmessenger.replayactions.processors

import android.content.Context
import info.garmerix.cathmessenger.uuidEmpty
import info.garmerix.cathmessenger.replayactions.ReplayActionException
import info.garmerix.cathmessenger.services.interfaces.IConversationService
import java.util.UUID

class InterlocutorLeftConversationReplayActionProcessor(
    payloadString: String,
    context: Context,
    private val conversationService: IConversationService):
    ReplayActionProcessor<InterlocutorLeftConversationReplayActionProcessor.InterlocutorLeftConversationModel>(payloadString, context,
    InterlocutorLeftConversationModel::class.java) {

    override var onFinished: (Any) -> Unit = {}
    override var onFail: (Exception) -> Unit = {}

    override fun process() {
        try {
            conversationService.updateConversationInterlocutorHasLeftState(payload.conversationId, payload.interlocutorId, true)
            onFinished(payload)
        } catch (e: Exception) {
            // The failure keeps only the message text, not the original exception or its type; a
            // null message becomes the text "null".
            onFail(ReplayActionException(e.message.toString()))
        }
    }


    class InterlocutorLeftConversationModel{

        var interlocutorThatInvitedHimId: UUID = uuidEmpty()
        var interlocutorId: UUID = uuidEmpty()
        var conversationId: UUID = uuidEmpty()
        var hasOptedToBlockInterlocutorThatInvitedHim: Boolean = false
    }
}
