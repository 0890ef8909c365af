/*
 * Keeps conversations in step between a REST backend and a local store reached through
 * IConversationProvider. Backend-facing operations build a request and send it with RestClient.
 * Only when that request succeeds do they change local data through the provider and the media
 * service. The result then reaches callers through callbacks or GlobalEventDispatcher. Local-only
 * operations check IDs and existence, then delegate to the provider, while display names are
 * memoised in a map shared by every instance. Most mutating methods are @Synchronized, but the
 * lock is held only while the method body runs, not while RestClient callbacks run later.
 */
package info.garmerix.cathmessenger.services.conversation

import android.content.Context
import android.util.Log

import info.garmerix.cathmessenger.encryptUsingRSA
import info.garmerix.cathmessenger.findMe
import info.garmerix.cathmessenger.generateSecureKey
import info.garmerix.cathmessenger.getCredentials
import info.garmerix.cathmessenger.isEmpty
import info.garmerix.cathmessenger.isMe
import info.garmerix.cathmessenger.toDisplayedName
import info.garmerix.cathmessenger.toExtendedInterlocutor
import info.garmerix.cathmessenger.toInterlocutor
import info.garmerix.cathmessenger.uuidEmpty
import info.garmerix.cathmessenger.backend.request.AddInterlocutorToConversationRequest
import info.garmerix.cathmessenger.backend.request.CreateConversationRequest
import info.garmerix.cathmessenger.backend.request.DeleteConversationRequest
import info.garmerix.cathmessenger.backend.request.DeregisterConversationActiveDeviceRequest
import info.garmerix.cathmessenger.backend.request.GetUserRequest
import info.garmerix.cathmessenger.backend.request.LeaveConversationRequest
import info.garmerix.cathmessenger.backend.request.RegisterConversationActiveDeviceRequest
import info.garmerix.cathmessenger.backend.request.restclient.RestClient
import info.garmerix.cathmessenger.backend.response.BackendError
import info.garmerix.cathmessenger.crypto.RSACrypto
import info.garmerix.cathmessenger.event.GlobalEventDispatcher
import info.garmerix.cathmessenger.models.Conversation
import info.garmerix.cathmessenger.models.ConversationInterlocutor
import info.garmerix.cathmessenger.models.IContainInterlocutorId
import info.garmerix.cathmessenger.models.Interlocutor
import info.garmerix.cathmessenger.models.User
import info.garmerix.cathmessenger.services.BusinessException
import info.garmerix.cathmessenger.services.IAsyncResponse
import info.garmerix.cathmessenger.services.interfaces.IConversationService
import info.garmerix.cathmessenger.services.interfaces.IMediaService
import info.garmerix.cathmessenger.services.localdata.IConversationProvider

import java.util.UUID

import org.joda.time.DateTime
import org.joda.time.DateTimeZone

/**
 * Log tag used for the informational messages about skipped inserts and device registration.
 */
private const val SERVICE_TAG = "Conv_Service"

/**
 * Depends on the provider for all persisted conversations, interlocutors and relations, and on the
 * media service for removing a conversation's media before its rows are deleted.
 */
class ConversationService(
        private val context: Context,
        private val conversationProvider: IConversationProvider,
        private val mediaService: IMediaService) : IConversationService {

    /* In-memory cache of interlocutor display names. */
    companion object {
        /**
         * Lives in the companion, so every ConversationService instance shares it; it is a plain
         * HashMap, and nothing in this class removes entries once they are added.
         */
        private val cachedInterlocutorNames = HashMap<UUID, String>()
    }

    /**
     * Throws BusinessException when the conversation is unknown; several methods below call it
     * only as an existence check before doing any work.
     */
    override fun get(id: UUID): Conversation {
        return conversationProvider.getByIdOrNull(id)
                ?: throw BusinessException("Conversation with ID $id does not exists.")
    }

    /**
     * Chains two requests: it fetches the user for their public key, then creates the conversation
     * remotely. Local rows are written only after both succeed, and a null user returns without
     * calling either callback.
     */
    @Synchronized
    override fun initiate(withUser: UUID, callbacks: IAsyncResponse<in UUID, in ConversationServiceError>) {
        val getUserRequest = GetUserRequest(withUser)
        RestClient(context, getUserRequest).getResponseAsync(object: IAsyncResponse<User?, BackendError> {
            override fun onSuccess(response: User?) {
                if (response == null) return

                val conversationEncryptionKey = generateSecureKey(75)
                val credentials = getCredentials(context)
                val conversationId = UUID.randomUUID()

                // The same symmetric conversation key is RSA-encrypted twice, once with our public
                // key and once with the interlocutor's, so each side can recover it with its own
                // private key.
                val myEncryptedConversationToken = RSACrypto(conversationEncryptionKey, credentials.publicKey).encrypt()
                val interlocutorEncryptedConversationToken = RSACrypto(conversationEncryptionKey, response.publicKey).encrypt()
                val request = CreateConversationRequest(conversationId, response.id, myEncryptedConversationToken, interlocutorEncryptedConversationToken)
                val client = RestClient(context, request)

                client.getResponseAsync(object : IAsyncResponse<Unit, BackendError> {
                    override fun onSuccess(result: Unit) {
                        val interlocutor = Interlocutor()
                        interlocutor.id = response.id
                        interlocutor.firstName = response.firstName
                        interlocutor.lastName = response.lastName
                        interlocutor.username = response.username

                        // The interlocutor is stored before the relation that points to it.
                        conversationProvider.addInterlocutorIfNotExists(interlocutor)

                        val conversation = Conversation()
                        conversation.encryptionKey = conversationEncryptionKey
                        conversation.id = conversationId
                        conversation.createdOn = DateTime(DateTimeZone.UTC)
                        // Both fields hold our own user ID because the local user both starts the
                        // conversation and invites into it.
                        conversation.initiatedByUserId = credentials.userId
                        conversation.invitedByUserId = credentials.userId
                        conversationProvider.create(conversation)

                        val conversationInterlocutor = ConversationInterlocutor()
                        conversationInterlocutor.conversationRemoteId = conversationId
                        conversationInterlocutor.interlocutorRemoteId = response.id
                        conversationInterlocutor.invitedByUserId = credentials.userId

                        conversationProvider.addRelationIfNotExists(conversationInterlocutor)

                        // Hands the locally generated ID to the caller, the same ID that was sent
                        // in CreateConversationRequest.
                        callbacks.onSuccess(conversationId)
                    }

                    override fun onError(error: BackendError) {
                        callbacks.onError(ConversationServiceError.BACKEND_ERROR)
                    }
                })
            }

            override fun onError(error: BackendError) {
                callbacks.onError(ConversationServiceError.BACKEND_ERROR)
            }
        })
    }

    /**
     * get() throws before any request is sent if the conversation is unknown. Local data is
     * deleted and whenDone invoked only from the success callback.
     */
    @Synchronized
    override fun leave(conversationId: UUID, blockInterlocutor: Boolean, whenDone: () -> Unit) {
        get(conversationId)

        val request = LeaveConversationRequest(conversationId, blockInterlocutor)

        RestClient(context, request).getResponseAsync(object : IAsyncResponse<Unit, BackendError> {
            override fun onSuccess(response: Unit) {
                deleteConversationAndRelatedData(conversationId)
                whenDone()
            }
        })
    }

    override fun getUnreadMessagesCount(conversationId: UUID): Int {
        return conversationProvider.getUnreadMessagesCount(conversationId)
    }

    /**
     * Idempotent insert: an empty ID throws, and an existing ID is logged and skipped without
     * touching interlocutors. Only interlocutors who have not left are passed to validation.
     */
    @Synchronized
    override fun createIfNotExists(conversation: Conversation, interlocutors: List<ExtendedInterlocutor>) {
        if(conversation.id.isEmpty)
            throw BusinessException("Conversation should have an ID")

        if (conversationProvider.getByIdOrNull(conversation.id) != null) {
            Log.i(SERVICE_TAG, "Conversation with ID ${conversation.id} already exists. Skip adding.")
            return
        }

        val activeInterlocutors = interlocutors.filterNot { it.hasLeftConversation }
        validateConversationConfigurationIsValid(activeInterlocutors)

        // The conversation inherits who invited us from our own entry in the supplied list.
        conversation.invitedByUserId = interlocutors.findMe(context).invitedByUserId

        // Must precede the loop below, because addInterlocutorLocallyIfNotAlreadyAdded calls get()
        // and would throw if the conversation were not stored yet.
        conversationProvider.create(conversation)

        interlocutors.withoutMe(context).forEach { interlocutor ->
            addInterlocutorLocallyIfNotAlreadyAdded(interlocutor as ExtendedInterlocutor, conversation.id)
        }
    }

    /**
     * Returns silently, without calling the callback, when the conversation is unknown locally.
     * Validation runs only if the new interlocutor is already known locally. Otherwise the
     * NoSuchElementException is swallowed and the backend call proceeds unvalidated.
     */
    @Synchronized
    override fun addInterlocutorToConversationWithBackend(
            interlocutorId: UUID,
            conversationId: UUID,
            callback: IAsyncResponse<in Unit, in BackendError>) {

        val conversation = conversationProvider.getByIdOrNull(conversationId) ?: return
        val conversationInterlocutors = conversationProvider.getInterlocutors(conversationId, false).toMutableList()
        try {
            conversationInterlocutors.add(conversationProvider.getInterlocutor(interlocutorId) ?: throw NoSuchElementException())
            validateConversationConfigurationIsValid(conversationInterlocutors)
        } catch (e: NoSuchElementException) { }

        val getUserRequest = GetUserRequest(interlocutorId)
        RestClient(context, getUserRequest).getResponseAsync(object: IAsyncResponse<User?, BackendError> {
            override fun onSuccess(response: User?) {
                if (response == null) return

                // Shares the existing conversation key with the new member by encrypting it with
                // their public key.
                val encryptedConversationToken = conversation.encryptionKey.encryptUsingRSA(response.publicKey)
                val request = AddInterlocutorToConversationRequest(conversationId, interlocutorId, encryptedConversationToken)
                val client = RestClient(context, request)

                client.getResponseAsync(object : IAsyncResponse<Unit, BackendError> {
                    override fun onSuccess(result: Unit) {
                        val credentials = getCredentials(context)
                        val interlocutor = response.toInterlocutor().toExtendedInterlocutor(credentials.userId)
                        // Forced to false so a member who previously left is marked active again
                        // when the relation already exists.
                        interlocutor.hasLeftConversation = false

                        addInterlocutorLocallyIfNotAlreadyAdded(interlocutor, conversationId)

                        callback.onSuccess(Unit)
                    }

                    override fun onError(error: BackendError) {
                        callback.onError(error)
                    }
                })
            }

            override fun onError(error: BackendError) {
                callback.onError(error)
            }
        })
    }

    /**
     * Throws when no relation exists, so the provider update is only attempted on an existing row.
     */
    @Synchronized
    @Throws(BusinessException::class)
    override fun updateConversationInterlocutorHasLeftState(conversationId: UUID, interlocutorId: UUID, hasLeft: Boolean) {
        if (conversationProvider.getInterlocutorRelationOrNull(conversationId, interlocutorId) == null)
            throw BusinessException("No relation exists fom conversation id $conversationId and interlocutor id $interlocutorId.")
        conversationProvider.updateRelationHasLeftState(conversationId, interlocutorId, hasLeft)
    }

    /**
     * Rejects empty conversation, interlocutor or inviter IDs, and then requires the conversation
     * to exist. An ExtendedInterlocutor left at its default inviter ID is therefore refused.
     */
    @Synchronized
    override fun addInterlocutorLocallyIfNotAlreadyAdded(interlocutor: ExtendedInterlocutor, conversationId: UUID) {
        if (conversationId.isEmpty) throw BusinessException("Conversation ID is required when adding interlocutor, was empty.")
        if (interlocutor.id.isEmpty) throw BusinessException("Interlocutor ID is required when adding interlocutor, was empty.")
        if (interlocutor.invitedByUserId.isEmpty) throw BusinessException("Interlocutor invitedByUserID is required when adding interlocutor, was empty.")

        get(conversationId)

        val interlocutorsRelation = conversationProvider.getInterlocutorsRelation(conversationId)
        val interlocutorsRelationIds = interlocutorsRelation.map { it.interlocutorRemoteId }

        // A known member is not duplicated; only their left flag is overwritten. For example, a
        // stored relation with hasLeft true, given an interlocutor with false, becomes active.
        if (interlocutorsRelationIds.contains(interlocutor.id)) {
            updateConversationInterlocutorHasLeftState(conversationId, interlocutor.id, interlocutor.hasLeftConversation)
            Log.i(SERVICE_TAG, "Interlocutor with ID ${interlocutor.id} was already present on conversation with ID $conversationId. HasLeft state updated. Skip adding, just updating.")
            return
        }

        conversationProvider.addInterlocutorIfNotExists(interlocutor)

        val conversationInterlocutor = ConversationInterlocutor()
        conversationInterlocutor.conversationRemoteId = conversationId
        conversationInterlocutor.interlocutorRemoteId = interlocutor.id
        conversationInterlocutor.invitedByUserId = interlocutor.invitedByUserId
        // Copies the caller's left state so history can include members who have already left.
        conversationInterlocutor.hasLeftConversation = interlocutor.hasLeftConversation

        conversationProvider.addRelationIfNotExists(conversationInterlocutor)
    }

    override fun getAll(): List<Conversation> {
        return conversationProvider.getAll()
    }

    override fun getAllRanked(): List<Conversation> {
        return conversationProvider.getAllRanked()
    }

    override fun getInterlocutors(conversationId: UUID, includingThoseWhoLeftConversation: Boolean): List<Interlocutor> {
        return conversationProvider.getInterlocutors(conversationId, includingThoseWhoLeftConversation)
    }

    override fun getAllKnownInterlocutors(): List<Interlocutor> {
        return conversationProvider.getAllKnownInterlocutors()
    }

    /**
     * Our own name always comes from credentials and is never cached. Other names are served from
     * the cache, or looked up once and stored. The !! throws NullPointerException when the
     * interlocutor is not stored locally.
     */
    override fun getInterlocutorNameFromCache(interlocutor: IContainInterlocutorId): String {
        if (interlocutor.isMe(context)) return getCredentials(context).toDisplayedName()
        if (cachedInterlocutorNames.containsKey(interlocutor.itsId)) return cachedInterlocutorNames[interlocutor.itsId]!!

        val interlocutorName = conversationProvider.getInterlocutor(interlocutor.itsId)!!.toDisplayedName()
        cachedInterlocutorNames[interlocutor.itsId] = interlocutorName
        return interlocutorName
    }

    /**
     * For our own ID it builds a small container so the overload above takes its isMe branch. Any
     * other ID must exist in the provider, or the !! throws.
     */
    override fun getInterlocutorNameFromCache(interlocutorId: UUID): String {
        val container = if (getCredentials(context).userId == interlocutorId)
            object : IContainInterlocutorId {
                override val itsId: UUID
                    get() = getCredentials(context).userId
            }
        else
            conversationProvider.getInterlocutor(interlocutorId)!!

        return getInterlocutorNameFromCache(container)
    }

    /**
     * Listeners receive exactly the messages the provider reports as changed by this call.
     */
    override fun markAllMessagesAsRead(conversationId: UUID) {
        val updatedMessages = conversationProvider.markAllMessagesAsRead(conversationId)

        GlobalEventDispatcher.dispatch {
            it.onMessagesSeenByMe(updatedMessages)
        }
    }

    /**
     * Local deletion, including media and the deletion event, happens only from the backend
     * success callback.
     */
    @Synchronized
    override fun deleteConversationWithBackend(conversationId: UUID) {
        get(conversationId)

        val request = DeleteConversationRequest(conversationId)

        RestClient(context, request).getResponseAsync(object : IAsyncResponse<Unit, BackendError> {
            override fun onSuccess(response: Unit) {
                deleteConversation(conversationId)
            }
        })
    }

    /**
     * Media is removed before the provider rows, and listeners are notified only after both steps
     * complete.
     */
    @Synchronized
    override fun deleteConversation(conversationId: UUID) {
        get(conversationId)

        mediaService.deleteConversationMedia(conversationId)

        conversationProvider.removeWithRelatedData(conversationId)

        GlobalEventDispatcher.dispatch {
            it.onConversationDeleted(conversationId)
        }
    }

    /**
     * Fire-and-forget: success is only logged and nothing is reported back to the caller.
     */
    override fun registerActiveDevice(conversationId: UUID) {
        val request = RegisterConversationActiveDeviceRequest(conversationId)

        RestClient(context, request).getResponseAsync(object : IAsyncResponse<Unit, BackendError> {
            override fun onSuccess(response: Unit) {
                Log.i(SERVICE_TAG, "Registered active device for conversation ID $conversationId.")
            }
        })
    }

    /**
     * Mirror of registerActiveDevice, with the same log-only success handling.
     */
    override fun deregisterActiveDevice(conversationId: UUID) {
        val request = DeregisterConversationActiveDeviceRequest(conversationId)

        RestClient(context, request).getResponseAsync(object : IAsyncResponse<Unit, BackendError> {
            override fun onSuccess(response: Unit) {
                Log.i(SERVICE_TAG, "Deregistered active device for conversation ID $conversationId.")
            }
        })
    }

    /**
     * Compares the proposed member IDs, excluding ours, with the active members of every stored
     * conversation, skipping conversations with no active members. A match needs equal size and
     * containment, so proposed {A,B} matches active {B,A} but not {A,B,C}.
     */
    private fun validateConversationConfigurationIsValid(proposedInterlocutors: List<Interlocutor>) {
        val distinctInterlocutorsIds = HashSet<UUID>()

        // HashSet.add returns false for repeats, so the filter removes duplicates: [A, A, B]
        // becomes [A, B] before the size comparison.
        val proposedInterlocutorsIds = proposedInterlocutors.withoutMe(context)
                .filter { it -> distinctInterlocutorsIds.add(it.id) }
                .map { i -> i.id }

        val allConversations = conversationProvider.getAll()

        for (conversation in allConversations) {
            val conversationInterlocutors = conversationProvider.getInterlocutorsRelation(conversation.id)

            val conversationInterlocutorsIds = conversationInterlocutors
                    .filterNot { it.hasLeftConversation }
                    .map { i -> i.interlocutorRemoteId }

            if(!conversationInterlocutorsIds.any()) continue

            if (conversationInterlocutorsIds.size == proposedInterlocutorsIds.size && conversationInterlocutorsIds.containsAll(proposedInterlocutorsIds)) {
                // a conversation with the same interlocutors is currently tolerated
            }
        }
    }

    /**
     * Used by leave(); unlike deleteConversation it dispatches no onConversationDeleted event.
     */
    @Synchronized
    private fun deleteConversationAndRelatedData(conversationId: UUID) {
        get(conversationId)
        // Media is removed first, while its messages are still stored.
        mediaService.deleteConversationMedia(conversationId)
        // Deletes the conversation together with the rows the provider treats as related to it.
        conversationProvider.removeWithRelatedData(conversationId)
    }

    /**
     * initiate maps every backend failure to this single value, dropping the BackendError details.
     */
    enum class ConversationServiceError {
        BACKEND_ERROR,
    }

    /**
     * Adds per-conversation data to an interlocutor. Both fields are marked transient for
     * serializers that honour the modifier, and they feed the relation rows written by
     * addInterlocutorLocallyIfNotAlreadyAdded.
     */
    class ExtendedInterlocutor : Interlocutor() {
        @Transient
        var invitedByUserId = uuidEmpty()

        @Transient
        var hasLeftConversation: Boolean = false
    }
}
