/*
 * Replays a conversation deletion by handing the payload string and ConversationDeletedModel to
 * the base class, then deleting the conversation whose id payload holds. Callers set onFinished
 * and onFail before process(), since both default to doing nothing.
 */
package info.garmerix.cathmessenger.replayactions.processors

import android.content.Context
import info.garmerix.cathmessenger.uuidEmpty
import info.garmerix.cathmessenger.services.BusinessException
import info.garmerix.cathmessenger.services.interfaces.IConversationService
import java.util.UUID

class ConversationDeletedReplayActionProcessor(payloadString: String, context: Context, private val conversationService: IConversationService) :
        ReplayActionProcessor<ConversationDeletedReplayActionProcessor.ConversationDeletedModel>(payloadString, context, ConversationDeletedModel::class.java) {

    override var onFinished: (model: Any) -> Unit = {}
    override var onFail: (Exception) -> Unit = {}

    /**
     * A conversation unknown here (deleteConversation throws BusinessException) goes to onFail.
     */
    override fun process() {
        try {
            conversationService.deleteConversation(payload.conversationId)
            // onFinished runs only after deleteConversation returns, so a failed deletion never
            // reports success.
            onFinished(payload)
        } catch (ex: BusinessException) {
            onFail(ex)
        }
    }

    class ConversationDeletedModel {
        var conversationId: UUID = uuidEmpty()
    }
}
