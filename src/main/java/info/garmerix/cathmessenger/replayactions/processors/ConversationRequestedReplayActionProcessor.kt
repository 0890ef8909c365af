/*
 * Replays a conversation-requested action by fetching the conversation record, then its
 * interlocutors, and storing the result locally before announcing the join. The second request is
 * nested inside the first one's callback. The conversation key arrives RSA-encrypted and is
 * decrypted with the device context before it is stored. Callers see the outcome only through
 * onFinished and onFail, which default to no-ops, so both must be assigned before process() runs.
 */
package info.garmerix.cathmessenger.replayactions.processors

import android.content.Context
import info.garmerix.cathmessenger.backend.request.GetConversationInterlocutorsRequest
import info.garmerix.cathmessenger.backend.request.GetConversationRequest
import info.garmerix.cathmessenger.backend.request.restclient.RestClient
import info.garmerix.cathmessenger.backend.response.BackendError
import info.garmerix.cathmessenger.backend.response.GetConversationInterlocutorsResponse
import info.garmerix.cathmessenger.backend.response.GetConversationResponse
import info.garmerix.cathmessenger.decryptUsingRSA
import info.garmerix.cathmessenger.getCredentials
import info.garmerix.cathmessenger.models.Conversation
import info.garmerix.cathmessenger.models.Message
import info.garmerix.cathmessenger.models.MessageType
import info.garmerix.cathmessenger.replayactions.ReplayActionException
import info.garmerix.cathmessenger.services.BusinessException
import info.garmerix.cathmessenger.services.IAsyncResponse
import info.garmerix.cathmessenger.services.interfaces.IConversationService
import info.garmerix.cathmessenger.services.interfaces.IMessageService
import info.garmerix.cathmessenger.toExtendedInterlocutor
import info.garmerix.cathmessenger.uuidEmpty
import java.util.UUID

class ConversationRequestedReplayActionProcessor(
    payloadString: String,
    context: Context,
    private val conversationService: IConversationService,
    private val messageService: IMessageService
) : ReplayActionProcessor<ConversationRequestedReplayActionProcessor.ConversationRequestedModel>(payloadString, context, ConversationRequestedModel::class.java) {

    /**
     * Receives the stored conversation's id on success; if the caller does not replace it, the
     * result is dropped.
     */
    override var onFinished: (Any) -> Unit = { _ -> }
    override var onFail: (Exception) -> Unit = { _ -> }

    /**
     * If either fetch returns a null response, its callback is skipped, so neither onFinished nor
     * onFail is called for that run.
     */
    override fun process() {
        getConversation { getConversationResponse ->
            val encryptedConversationKey = getConversationResponse.encryptedConversationKey
            // Interlocutors are requested only after the conversation arrives, so a failed first
            // request means no second request is made.
            getInterlocutors { getInterlocutorsResponse ->
                val conversation = Conversation()
                conversation.id = payload.conversationId
                conversation.encryptionKey = encryptedConversationKey.decryptUsingRSA(context)
                conversation.initiatedByUserId = getConversationResponse.initiatedByUserId
                conversation.createdOn = getConversationResponse.createdOn
                // Only BusinessException is routed to onFail here, and the decryption above runs
                // outside this block.
                try {
                    // The conversation must exist locally before the join message that refers to
                    // its id is persisted.
                    conversationService.createIfNotExists(conversation, getInterlocutorsResponse.interlocutors.map { it.toExtendedInterlocutor() })
                    val currentUserId = getCredentials(context).userId
                    val conversationJoinMessage = Message.asConversationJoinOrLeaveType(payload.conversationId, currentUserId, MessageType.CONVERSATION_JOIN)
                    // Announce the join; the send result is ignored
                    messageService.persistAndSend(conversationJoinMessage, false, object: IAsyncResponse<Unit, BackendError> {
                        override fun onSuccess(response: Unit) { }
                    })
                    // Called right after the join message is handed to persistAndSend, without
                    // waiting for that call's response.
                    onFinished(conversation.id)
                } catch (ex: BusinessException) {
                    onFail(ex)
                }
            }
        }
    }

    /**
     * Wraps the REST call: the callback runs only for a non-null response, and a backend error
     * goes straight to onFail with the error's message.
     */
    private fun getConversation(callback: (GetConversationResponse) -> Unit) {
        val request = GetConversationRequest(payload.conversationId)
        RestClient(context, request).getResponseAsync(object: IAsyncResponse<GetConversationResponse?, BackendError> {
            override fun onSuccess(response: GetConversationResponse?) {
                if (response != null) {
                    callback(response)
                }
            }
            override fun onError(error: BackendError) {
                onFail(ReplayActionException(error.message))
            }
        })
    }

    private fun getInterlocutors(callback: (GetConversationInterlocutorsResponse) -> Unit) {
        val request = GetConversationInterlocutorsRequest(payload.conversationId)
        RestClient(context, request).getResponseAsync(object: IAsyncResponse<GetConversationInterlocutorsResponse?, BackendError> {
            override fun onSuccess(response: GetConversationInterlocutorsResponse?) {
                if (response != null) {
                    callback(response)
                }
            }
            override fun onError(error: BackendError) {
                // Passes the error's string form, unlike getConversation, which passes the error's
                // message.
                onFail(ReplayActionException(error.toString()))
            }
        })
    }

    class ConversationRequestedModel {
        /**
         * Holds the empty UUID until the parsed payload sets it.
         */
        var conversationId: UUID = uuidEmpty()
    }
}
