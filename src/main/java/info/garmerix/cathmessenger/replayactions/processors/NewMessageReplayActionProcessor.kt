/*
 * Handles a new-message replay action: fetches the message by the payload's id, converts it with
 * its conversation's encryption key, sets its seen and delivered flags by whether this user sent
 * it, stores it, then tells the backend it was received. Everything after the fetch runs inside
 * the callback passed to the base class's asynchronous getMessage. Fetch errors reach onFail
 * through the base class, and any exception while converting, storing or notifying is caught in
 * process and also goes to onFail.
 */
package info.garmerix.cathmessenger.replayactions.processors

import android.content.Context
import info.garmerix.cathmessenger.backend.request.NotifyMessageReceivedRequest
import info.garmerix.cathmessenger.backend.request.restclient.RestClient
import info.garmerix.cathmessenger.backend.response.BackendError
import info.garmerix.cathmessenger.deviceToken
import info.garmerix.cathmessenger.localdataaccess.providers.message.MessageProvider
import info.garmerix.cathmessenger.models.ConversationActiveDevice
import info.garmerix.cathmessenger.models.Message
import info.garmerix.cathmessenger.services.IAsyncResponse
import info.garmerix.cathmessenger.services.interfaces.IConversationService
import info.garmerix.cathmessenger.services.interfaces.IMessageService
import info.garmerix.cathmessenger.toMessage
import info.garmerix.cathmessenger.uuidEmpty
import java.util.UUID

class NewMessageReplayActionProcessor(
        payloadString: String,
        context: Context,
        private val messageService: IMessageService,
        private val conversationService: IConversationService) :
        ReplayActionProcessor<NewMessageReplayActionProcessor.NewMessageModel>(
                payloadString,
                context,
                NewMessageModel::class.java) {
    /**
     * Both callbacks default to no-ops, so callers must assign them before calling process, or
     * results and failures are silently dropped.
     */
    override var onFinished: (Any) -> Unit = { }
    override var onFail: (Exception) -> Unit = { }

    override fun process() {
        getMessage(payload.messageId) {
            try {
                val message = it.toMessage(conversationService.get(it.conversationId).encryptionKey)
                if (message.isNotMine(context)) {
                    message.seenByMe = resolveIfMessageWasSeenByMe(message, it.activeDevices)
                }
                if (message.isMine(context)) {
                    message.delivered = true
                    // Own messages fetched from the backend are marked delivered and not yet seen
                    // by others.
                    message.seenByOthers = false
                }
                messageService.createIfNotExists(message, MessageProvider.MessageAppendDirection.FORWARD)
                notifyMessageReceived(message)
                onFinished(message)
            } catch (ex: Exception) {
                onFail(ex)
            }
        }
    }

    // Seen if any active device other than this one has the message's conversation open.
    private fun resolveIfMessageWasSeenByMe(message: Message, activeDevices: ArrayList<ConversationActiveDevice>): Boolean {
        if (activeDevices.none()) {
            return false
        }

        // Example: with devices [this token in conversation C, another token in C] and a message
        // in C, the result is true; if only this device's entry is present, it is false.
        val activeDevicesWithoutMe = activeDevices.filter { it.deviceToken != deviceToken }
        return activeDevicesWithoutMe.any { it.conversationId == message.conversationId }
    }

    private fun notifyMessageReceived(message: Message) {
        val notifyRequest = NotifyMessageReceivedRequest(message.id)
        val client = RestClient(context, notifyRequest)

        // Only onSuccess is overridden, and it ignores the Unit response; nothing from this
        // request reaches onFinished or onFail, and onFinished does not wait for it.
        client.getResponseAsync(object : IAsyncResponse<Unit, BackendError> {
            override fun onSuccess(response: Unit) = Unit
        })
    }

    class NewMessageModel {
        var messageId: UUID = uuidEmpty()
    }
}
