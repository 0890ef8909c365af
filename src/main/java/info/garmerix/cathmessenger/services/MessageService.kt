/*
 * Stores messages locally and mirrors changes to the backend, checking each new message against
 * its conversation first. Sending builds a request with the conversation's encryption key, stores
 * the message locally, then sends it through the service bus, or through a direct REST call for
 * videos whose progress is relayed as a second progress stream. Range loading serves local
 * messages first and tops them up from the backend when too few are found. Mutating methods are
 * @Synchronized on the instance, while reads and text edits are not.
 */
package info.garmerix.cathmessenger.services

import android.content.Context
import info.garmerix.cathmessenger.GlobalState
import info.garmerix.cathmessenger.getCredentials
import info.garmerix.cathmessenger.isOfMediaType
import info.garmerix.cathmessenger.stringEmpty
import info.garmerix.cathmessenger.toMessage
import info.garmerix.cathmessenger.backend.request.DeleteMessageRequest
import info.garmerix.cathmessenger.backend.request.GetMessageRangeRequest
import info.garmerix.cathmessenger.backend.request.NotifyMessagesSeenRequest
import info.garmerix.cathmessenger.backend.request.UpdateTextTypeMessageRequest
import info.garmerix.cathmessenger.backend.request.restclient.IRequest
import info.garmerix.cathmessenger.backend.request.restclient.RestClient
import info.garmerix.cathmessenger.backend.response.BackendError
import info.garmerix.cathmessenger.backend.response.GetMessagesResponse
import info.garmerix.cathmessenger.backend.servicebus.ServiceBus
import info.garmerix.cathmessenger.crypto.AESCrypto
import info.garmerix.cathmessenger.event.GlobalEventDispatcher
import info.garmerix.cathmessenger.localdataaccess.providers.message.MessageProvider
import info.garmerix.cathmessenger.models.Message
import info.garmerix.cathmessenger.models.MessageType
import info.garmerix.cathmessenger.services.interfaces.IMediaService
import info.garmerix.cathmessenger.services.interfaces.IMessageService
import info.garmerix.cathmessenger.services.localdata.IConversationProvider
import info.garmerix.cathmessenger.services.localdata.IMessageProvider
import java.util.UUID
import javax.inject.Inject

class MessageService(private val context: Context,
                     private val messageProvider: IMessageProvider,
                     private val conversationProvider: IConversationProvider
) : IMessageService {

    /**
     * Set by the dependency graph in init and used only by deleteLocally for media messages.
     */
    @Inject
    lateinit var mediaService: IMediaService

    init {
        // Runs during construction, so mediaService is set before any delete can reach it; without
        // it the lateinit access would throw.
        GlobalState.servicesComponentGraph.inject(this)
    }

    @Synchronized
    override fun persistAndSend(message: Message, forgetSource: Boolean, callbacks: IAsyncResponse<in Unit, in BackendError>) {
        // Throws BusinessException before any request is built or anything is stored.
        validateMessage(message)
        // Looked up again because validation only checks that the conversation exists; this call
        // needs its encryption key.
        val conversation = conversationProvider.getByIdOrNull(message.conversationId)
                ?: throw BusinessException("Conversation with ID ${message.conversationId} not found.")
        // Building the request is async, and local storing waits for its success, so a failed
        // build leaves nothing in the store.
        SendMessageRequestFactory(conversation.encryptionKey, message).getAsync(object : IAsyncResponse<IRequest<Unit>, Exception> {
            override fun onSuccess(response: IRequest<Unit>) {
                // Discard Media source content before it gets stored.
                if(forgetSource && message.isOfMediaType()) {
                    // Cleared after the request was built and before the local insert, so the
                    // stored row keeps empty content.
                    message.content = stringEmpty()
                }

                // FORWARD places the new message at the newest end of the conversation.
                messageProvider.addIfNotExists(message, MessageProvider.MessageAppendDirection.FORWARD)

                // Non-video messages go through the service bus, where a false result is reported
                // with the bus error.
                if(message.type != MessageType.VIDEO)
                    ServiceBus.instance.executeImmediately(response) { result, error ->
                        if(result) callbacks.onSuccess(Unit) else callbacks.onError(error!!)
                    }
                else
                    RestClient(context, response).getResponseAsync(object: IAsyncResponse<Unit, BackendError> {
                        override fun onSuccess(response: Unit) {
                            callbacks.onSuccess(Unit)
                        }
                        override fun onError(error: BackendError) {
                            callbacks.onError(error)
                        }
                        // REST progress for videos is sent out as onProgress2, apart from
                        // request-building progress on onProgress1.
                        override fun onProgress1(percentage: Double) {
                            callbacks.onProgress2(percentage)
                        }
                    })
            }
            override fun onProgress1(percentage: Double) {
                callbacks.onProgress1(percentage)
            }
            override fun onError(error: Exception) {
                // Build failures are wrapped in a BackendError with null fields and an empty
                // message, so callers handle a single error type.
                callbacks.onError(BackendError(null, null, stringEmpty(), error))
            }
        })
    }

    /**
     * Validates, then inserts in the caller's direction without contacting the backend.
     */
    @Synchronized
    override fun createIfNotExists(message: Message, direction: MessageProvider.MessageAppendDirection) {
        validateMessage(message)
        messageProvider.addIfNotExists(message, direction)
    }

    @Synchronized
    override fun bulkUpdateMessageSeenByMeState(unreadMessages: List<Message>) {
        // The same ids feed the local update and the backend notification.
        val messageIds = unreadMessages.map { m -> m.id }
        messageProvider.bulkUpdateIsSeenByMe(messageIds)

        val request = NotifyMessagesSeenRequest()
        request.seenMessageIds = messageIds
        // Sent with no callback, so the notification's outcome is not checked here.
        ServiceBus.instance.executeImmediately(request)

        // Listeners hear of the change only after the local update and the dispatch.
        GlobalEventDispatcher.dispatch { it.onMessagesSeenByMe(unreadMessages) }
    }

    @Synchronized
    override fun bulkUpdateMessageSeenByOthersState(seenMessageIds: List<UUID>) {
        messageProvider.bulkUpdateIsSeenByOthers(seenMessageIds)
    }

    @Synchronized
    override fun updateDeliveredState(messageId: UUID, delivered: Boolean) {
        messageProvider.updateDeliveredState(messageId, delivered)
    }

    @Synchronized
    override fun deleteWithBackend(messageId: UUID, whenDone: () -> Unit) {
        val request = DeleteMessageRequest(messageId)
        // Only onSuccess is overridden, so on a backend error the local copy stays and whenDone is
        // never called.
        RestClient(context, request).getResponseAsync(object : IAsyncResponse<Unit, BackendError> {
            override fun onSuccess(response: Unit) {
                deleteLocally(messageId)
                whenDone()
            }
        })
    }

    @Synchronized
    override fun delete(messageId: UUID) {
        // Removes only the local copy; the backend is not told.
        deleteLocally(messageId)
    }

    override fun getLatest(conversationId: UUID, count: Long): List<Message> {
        return messageProvider.getLatest(conversationId, count)
    }

    override fun getRange(conversationId: UUID, olderThanMessageId: UUID, count: Long, whenDone: (List<Message>) -> Unit) {
        val message = get(olderThanMessageId)
        // The anchor message's index is passed to the provider as the point to read older messages
        // from.
        val messages = messageProvider.getRange(conversationId, message.index, count).toMutableList()

        // For example, with count 20 and 20 local results the backend is skipped; with 12 the
        // backend is asked for 8 more.
        if(messages.size.toLong() == count) {
            whenDone(messages)
            return
        }

        // Backend fetch starts from the oldest local result (the last, as they come newest first),
        // or from the anchor when none were found.
        val startingFrom = if(messages.isNotEmpty()) messages.last() else message

        // Asks only for the shortfall: count minus the local results, e.g. 20 - 12 = 8.
        val request = GetMessageRangeRequest(startingFrom.id, count.toInt() - messages.size)
        RestClient(context, request).getResponseAsync(object: IAsyncResponse<GetMessagesResponse?, BackendError> {
            override fun onSuccess(response: GetMessagesResponse?) {
                // No backend data means the local results are returned as they are.
                if(response == null || response.messages.isEmpty()) {
                    whenDone(messages)
                    return
                }

                val conversation = conversationProvider.getByIdOrNull(conversationId)
                // Without the conversation there is no key to decrypt with, so only local results
                // are returned.
                if (conversation == null) {
                    whenDone(messages)
                    return
                }

                response.messages.forEach { messageResponse ->
                    val m = messageResponse.toMessage(conversation.encryptionKey)
                    // Messages fetched from the backend are stored as already delivered and seen
                    // by others.
                    m.apply {
                        seenByOthers = true
                        delivered = true
                    }

                    // BACKWARD appends at the older end, and only rows that were actually inserted
                    // are returned, so messages already held locally are not added twice.
                    if (messageProvider.addIfNotExists(m, MessageProvider.MessageAppendDirection.BACKWARD))
                        messages.add(m)
                }
                whenDone(messages)
            }

            // When the backend can't be asked, e.g. offline, the local ones are still returned.
            override fun onError(error: BackendError) {
                whenDone(messages)
            }
        })
    }

    override fun get(messageId: UUID): Message {
        return messageProvider.get(messageId)
    }

    override fun getOrNull(messageId: UUID): Message? {
        return messageProvider.getOrNull(messageId)
    }

    /**
     * The local text changes first, whether or not the backend call later succeeds.
     */
    override fun updateTextMessageContent(updatedText: String, messageId: UUID, withBackend: Boolean, whenDone: () -> Unit) {
        messageProvider.updateTextMessageContent(updatedText, messageId)

        if(!withBackend) return

        val message = get(messageId)
        // Throws NullPointerException if the conversation is gone, after the local edit has
        // already been made.
        val conversation = conversationProvider.getByIdOrNull(message.conversationId)!!

        val request = UpdateTextTypeMessageRequest()
        request.apply {
            id = messageId
            conversationId = message.conversationId
            createdOn = message.createdOn
            // The backend receives only the text encrypted with the conversation's key.
            encryptedMessage = AESCrypto(conversation.encryptionKey).encrypt(updatedText)
        }

        RestClient(context, request).getResponseAsync(object : IAsyncResponse<Unit, BackendError> {
            override fun onSuccess(response: Unit) {
                // whenDone runs only on success; on a backend error it is never called.
                whenDone()
            }
        })
    }

    // PRIVATE METHODS
    ///////////////////

    private fun validateMessage(message: Message) {
        // The current user's own messages skip the interlocutor membership check below.
        val userId = getCredentials(context).userId
        if (conversationProvider.getByIdOrNull(message.conversationId) == null)
            throw BusinessException("No conversation exists with ID ${message.conversationId}.")
        if (message.interlocutorId != userId && !conversationProvider.interlocutorExists(message.conversationId, message.interlocutorId))
            throw BusinessException("Interlocutor with ID ${message.interlocutorId} does not belong to " +
                    "conversation with ID ${message.conversationId}.")
        // Only TEXT messages need content; whitespace such as "   " counts as blank.
        if(message.type == MessageType.TEXT && message.content.isBlank())
            throw BusinessException("Content is empty.")
    }

    private fun deleteLocally(messageId: UUID) {
        // Read before deletion so the message type is still known afterwards.
        val message = get(messageId)
        messageProvider.delete(messageId)

        if(!message.isOfMediaType()) return

        // Media is removed by message id only for media-type messages.
        mediaService.deleteMessageMedia(messageId)
    }
}
