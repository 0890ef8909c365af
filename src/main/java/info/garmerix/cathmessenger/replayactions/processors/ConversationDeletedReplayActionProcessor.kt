package info.garmerix.cathmessenger.replayactions.processors

import android.content.Context
import info.garmerix.cathmessenger.uuidEmpty
import info.garmerix.cathmessenger.services.interfaces.IConversationService
import java.util.UUID

class ConversationDeletedReplayActionProcessor(payloadString: String, context: Context, private val conversationService: IConversationService) :
        ReplayActionProcessor<ConversationDeletedReplayActionProcessor.ConversationDeletedModel>(payloadString, context, ConversationDeletedModel::class.java) {

    /**
     * Both callbacks default to no-ops, so process() is safe to call before they are assigned.
     */
    override var onFinished: (model: Any) -> Unit = {}
    override var onFail: (Exception) -> Unit = {}

    /**
     * onFail is never called here. If deleteConversation throws, the exception propagates and
     * onFinished is skipped.
     */
    override fun process() {
        conversationService.deleteConversation(payload.conversationId)
        onFinished(payload)
    }

    class ConversationDeletedModel {
        var conversationId: UUID = uuidEmpty()
    }
}
