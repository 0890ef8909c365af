/*
 * Applies a replayed "message updated" action: the message is fetched by id through the inherited
 * getMessage, turned into a message with its conversation's encryption key, and its new text
 * content is stored through the message service. Success hands that converted message to
 * onFinished, and an exception during conversion or storage goes to onFail.
 */
package info.garmerix.cathmessenger.replayactions.processors

import android.content.Context
import info.garmerix.cathmessenger.uuidEmpty
import info.garmerix.cathmessenger.services.interfaces.IConversationService
import info.garmerix.cathmessenger.services.interfaces.IMessageService
import info.garmerix.cathmessenger.toMessage
import java.util.UUID

class MessageUpdatedReplayActionProcessor(
    payloadString: String,
    context: Context,
    private val messageService: IMessageService,
    private val conversationService: IConversationService)
    : ReplayActionProcessor<MessageUpdatedReplayActionProcessor.MessageUpdatedModel>(
    payloadString,
    context,
    MessageUpdatedModel::class.java
) {

    class MessageUpdatedModel {
        var messageId: UUID = uuidEmpty()
    }

    override var onFinished: (Any) -> Unit = {}
    override var onFail: (Exception) -> Unit = {}

    override fun process() {
        // onFinished is only reached from inside this callback; getMessage sends a backend error to onFail.
        getMessage(payload.messageId) {encryptedMessage ->
            try {
                // The key is looked up from the conversation the fetched message names, not from
                // anything in the payload.
                val message = encryptedMessage.toMessage(conversationService.get(encryptedMessage.conversationId).encryptionKey)
                // The stored message is addressed by the payload id rather than by the converted
                // message's own id.
                messageService.updateTextMessageContent(message.content, payload.messageId)
                onFinished(message)
            }
            catch (e: Exception) {
                onFail(e)
            }
        }
    }
}
