/*
 * Applies a replayed "message deleted" action: if a message with the payload's id is found, it is
 * deleted through the message service and global event listeners receive the deleted message.
 * Whether or not it was found, onFinished then gets the id, and any exception goes to onFail
 * unchanged.
 */
package info.garmerix.cathmessenger.replayactions.processors

import android.content.Context
import info.garmerix.cathmessenger.uuidEmpty
import info.garmerix.cathmessenger.event.GlobalEventDispatcher
import info.garmerix.cathmessenger.services.interfaces.IMessageService
import java.util.UUID

class MessageDeletedReplayActionProcessor(
    payloadString: String,
    context: Context,
    private val messageService: IMessageService)
    : ReplayActionProcessor<MessageDeletedReplayActionProcessor.MessageDeletedModel>(
    payloadString,
    context,
    MessageDeletedModel::class.java
) {

    class MessageDeletedModel {
        var messageId: UUID = uuidEmpty()
    }

    override var onFinished: (Any) -> Unit = {}
    override var onFail: (Exception) -> Unit = {}

    override fun process() {
        try {
            // A missing message is not an error, so replaying the same deletion twice still ends
            // in onFinished.
            messageService.getOrNull(payload.messageId)?.also { message ->
                messageService.delete(message.id)
                // let listeners know the message has been deleted
                GlobalEventDispatcher.dispatch { it.onMessageDeleted(message) }
            }
            // onFinished gets the message id, not the deleted message.
            onFinished.invoke(payload.messageId)
        }
        catch (e: Exception) {
            onFail(e)
        }
    }
}
