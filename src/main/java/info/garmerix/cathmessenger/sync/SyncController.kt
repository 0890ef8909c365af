/*
 * Rebuilds local data from the backend: start optionally wipes the local boxes, fetches the
 * conversation list, then for each conversation fetches its interlocutors and afterwards its
 * latest messages, decrypting the conversation key with RSA and text messages with AES. Each
 * conversation's request chain ends in onConversationSynced, which counts down
 * conversationsLeftToSync and, at zero, records COMPLETED or FAILED in shared preferences and
 * notifies subscribers. The in-progress flag, the counter and the failure flag are shared by all
 * the asynchronous handlers. The companion init must run before instance is read, since instance
 * is lateinit.
 */
package info.garmerix.cathmessenger.sync

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import info.garmerix.cathmessenger.GlobalState
import info.garmerix.cathmessenger.backend.request.GetConversationInterlocutorsRequest
import info.garmerix.cathmessenger.backend.request.GetConversationsRequest
import info.garmerix.cathmessenger.backend.request.GetMessagesRequest
import info.garmerix.cathmessenger.backend.request.restclient.RestClient
import info.garmerix.cathmessenger.backend.response.BackendError
import info.garmerix.cathmessenger.backend.response.ConversationInterlocutorResponse
import info.garmerix.cathmessenger.backend.response.GetConversationInterlocutorsResponse
import info.garmerix.cathmessenger.backend.response.GetConversationResponse
import info.garmerix.cathmessenger.backend.response.GetConversationsResponse
import info.garmerix.cathmessenger.backend.response.GetMessagesResponse
import info.garmerix.cathmessenger.backend.servicebus.ServiceBusEntry
import info.garmerix.cathmessenger.decryptUsingAES
import info.garmerix.cathmessenger.decryptUsingRSA
import info.garmerix.cathmessenger.localdataaccess.providers.message.MessageProvider
import info.garmerix.cathmessenger.models.Conversation
import info.garmerix.cathmessenger.models.ConversationInterlocutor
import info.garmerix.cathmessenger.models.Interlocutor
import info.garmerix.cathmessenger.models.Message
import info.garmerix.cathmessenger.models.MessageType
import info.garmerix.cathmessenger.services.IAsyncResponse
import info.garmerix.cathmessenger.services.interfaces.IConversationService
import info.garmerix.cathmessenger.services.interfaces.IMessageService
import info.garmerix.cathmessenger.toExtendedInterlocutor

import java.util.UUID

import javax.inject.Inject

private const val SERVICE_TAG = "Sync_Contr"
/**
 * Passed to GetMessagesRequest as the message count for each conversation.
 */
private const val MESSAGES_PER_CONVERSATION = 20
private const val SHARED_PREFERENCE_NAME = "SYNC"
/**
 * Key under which the last sync outcome is stored; until a sync has ended it is absent and
 * syncPerformedSuccessfully is false.
 */
private const val SYNC_STATE_KEY = "SYNC_STATE"
private const val SYNC_STATE_COMPLETED = "COMPLETED"
private const val SYNC_STATE_FAILED = "FAILED"

/**
 * The private constructor means instances are created only through the companion init.
 */
class SyncController private constructor(private val context: Context) {
    /**
     * True only when the stored state is COMPLETED; FAILED or no stored state gives false. It is
     * read from preferences on each access, so it survives restarts.
     */
    val syncPerformedSuccessfully: Boolean
        get() {
            val syncState = syncPreferences.getString(SYNC_STATE_KEY, null)
            return syncState != null && syncState == SYNC_STATE_COMPLETED
        }

    @Inject
    lateinit var conversationService: IConversationService

    @Inject
    lateinit var messageService: IMessageService

    /**
     * Notified in registration order; an object added twice gets each callback twice.
     */
    private val subscribers : MutableList<ISyncControllerCallbacks> = mutableListOf()

    /**
     * Set at start and cleared by each path that ends the sync.
     */
    private var isSyncInProgress : Boolean = false

    /**
     * Conversations of the running sync that are not stored yet, and whether one of them failed.
     */
    private var conversationsLeftToSync = 0
    private var syncFailed = false

    val syncInProgress: Boolean
        get() = isSyncInProgress

    init {
        // Injection runs here so conversationService and messageService are set before start uses
        // them.
        GlobalState.servicesComponentGraph.inject(this)
        Log.i(SERVICE_TAG, "Instance started...")
    }

    /**
     * withACleanDatabase defaults to true, so a plain start() wipes synced local data first.
     * Calling it while a sync runs resets the counter and failure flag that the running sync also
     * uses.
     */
    fun start(withACleanDatabase : Boolean = true) {
        isSyncInProgress = true

        // Subscribers hear onSyncStarted before the wipe and before any request is sent.
        invokeCallback { it.onSyncStarted() }

        if (withACleanDatabase) {
            wipeDB()
        }

        // The rest runs in the conversations-response callback; on a backend error
        // getConversations ends the sync itself.
        getConversations() { conversations ->
            if (conversations.isEmpty()) {
                setSyncState(SYNC_STATE_COMPLETED)
                isSyncInProgress = false

                invokeCallback { it.onSyncCompleted() }
            }

            // The counter is set before any conversation request is issued, so each later
            // onConversationSynced counts down from the full number, e.g. 3 conversations go 3, 2,
            // 1, 0.
            conversationsLeftToSync = conversations.size
            syncFailed = false
            for (conversation in conversations) {
                persistConversationAndRelatedData(conversation)
            }
        }
    }

    /**
     * Requires context to be the GlobalState application; with no box store the wipe is skipped
     * silently.
     */
    private fun wipeDB() {
        val boxStore = (context as GlobalState).boxStore ?: return

        boxStore.boxFor(Conversation::class.java).removeAll()
        boxStore.boxFor(ConversationInterlocutor::class.java).removeAll()
        boxStore.boxFor(Interlocutor::class.java).removeAll()
        boxStore.boxFor(Message::class.java).removeAll()
        boxStore.boxFor(ServiceBusEntry::class.java).removeAll()
    }

    /**
     * The conversation key arrives RSA-encrypted and is decrypted once here; the plain key then
     * decrypts every text message of this conversation.
     */
    private fun persistConversationAndRelatedData(conversationResponse: GetConversationResponse) {
        val conversation = Conversation().apply {
            id = conversationResponse.id
            encryptionKey = conversationResponse.encryptedConversationKey.decryptUsingRSA(context)
            initiatedByUserId = conversationResponse.initiatedByUserId
            createdOn = conversationResponse.createdOn
        }

        // The conversation is stored only after its interlocutors arrive, and its messages are
        // requested only after that.
        getInterlocutors(conversationResponse.id) { interlocutors ->
            conversationService.createIfNotExists(conversation, interlocutors.map { it.toExtendedInterlocutor() })

            persistConversationMessages(conversationResponse.id, conversation.encryptionKey) {
                // This success path and the two per-conversation error handlers are what decrement
                // the counter.
                onConversationSynced(failed = false)
            }
        }
    }

    /**
     * The sync ends when the last of its conversations is stored or has failed, and is COMPLETED
     * only when none failed.
     */
    private fun onConversationSynced(failed: Boolean) {
        // Sticky: once any conversation fails the whole sync ends FAILED. Example: with 3
        // conversations where the second fails, the counter goes 2, 1, 0 and the final state is
        // FAILED.
        syncFailed = syncFailed || failed
        // Pre-decrement: returns while others are outstanding; only the call that brings it to 0
        // ends the sync.
        if (--conversationsLeftToSync > 0) return

        isSyncInProgress = false
        setSyncState(if (syncFailed) SYNC_STATE_FAILED else SYNC_STATE_COMPLETED)

        invokeCallback { it.onSyncCompleted() }
    }

    /**
     * Calls then only after all fetched messages have been handed to messageService.
     */
    private fun persistConversationMessages(conversationId: UUID, encryptionKey : String, then : () -> Unit) {
        val request = GetMessagesRequest(conversationId, MESSAGES_PER_CONVERSATION)
        val requestExecutor = RestClient(context, request)

        val asyncResponseHandler = object : IAsyncResponse<GetMessagesResponse?, BackendError> {
            override fun onSuccess(response: GetMessagesResponse?) {
                if (response == null) return

                // Messages are stored in the reverse of the response order, each appended FORWARD.
                for (messageResponse in response.messages.reversed()) {
                    val message = Message().apply {
                        id = messageResponse.id
                        createdOn = messageResponse.createdOn
                        this.conversationId = messageResponse.conversationId
                        interlocutorId = messageResponse.userId
                        type = messageResponse.type
                        // Marked delivered and seen because they were fetched from the backend.
                        seenByOthers = true
                        delivered = true
                        wasDeleted = messageResponse.wasDeleted

                        // Only TEXT messages get decrypted content; other types are stored without
                        // it.
                        if (messageResponse.type == MessageType.TEXT) {
                            content = messageResponse.encryptedMessage.decryptUsingAES(encryptionKey)
                        }
                    }

                    messageService.createIfNotExists(message, MessageProvider.MessageAppendDirection.FORWARD)
                }

                then()
            }

            override fun onError(error: BackendError) {
                // The state is written FAILED at once; onConversationSynced writes it again when
                // the last conversation finishes.
                setSyncState(SYNC_STATE_FAILED)
                onConversationSynced(failed = true)
            }
        }

        requestExecutor.getResponseAsync(asyncResponseHandler)
    }

    private fun getInterlocutors(conversationId: UUID, then: (List<ConversationInterlocutorResponse>) -> Unit) {
        val request = GetConversationInterlocutorsRequest(conversationId)
        val requestExecutor = RestClient(context, request)

        val asyncResponseHandler = object : IAsyncResponse<GetConversationInterlocutorsResponse?, BackendError> {
            override fun onSuccess(response: GetConversationInterlocutorsResponse?) {
                if (response == null) return

                then(response.interlocutors)
            }

            override fun onError(error: BackendError) {
                // An interlocutor failure counts this conversation as finished and failed; its
                // messages are never requested.
                setSyncState(SYNC_STATE_FAILED)
                onConversationSynced(failed = true)
            }
        }

        requestExecutor.getResponseAsync(asyncResponseHandler)
    }

    /**
     * Unlike the per-conversation handlers, its error ends the sync directly, because no counter
     * has been set yet.
     */
    private fun getConversations(then: (List<GetConversationResponse>) -> Unit) {
        val request = GetConversationsRequest()
        val requestExecutor = RestClient(context, request)

        val asyncResponseHandler = object : IAsyncResponse<GetConversationsResponse?, BackendError> {
            override fun onSuccess(response: GetConversationsResponse?) {
                if (response == null) return

                then(response.conversations)
            }

            override fun onError(error: BackendError) {
                setSyncState(SYNC_STATE_FAILED)
                isSyncInProgress = false

                invokeCallback { it.onSyncCompleted() }
            }
        }

        requestExecutor.getResponseAsync(asyncResponseHandler)
    }

    fun subscribe(callbacks: ISyncControllerCallbacks) {
        subscribers.add(callbacks)
    }

    fun unsubscribe(callbacks: ISyncControllerCallbacks) {
        subscribers.remove(callbacks)
    }

    /**
     * An AbstractMethodError from a subscriber is swallowed so the remaining subscribers are still
     * notified; other exceptions reach the caller.
     */
    private fun invokeCallback(invoker: (ISyncControllerCallbacks) -> Unit) {
        // Iterate over a copy so subscribers may unsubscribe from within a callback
        for (subscriber in subscribers.toList()) {
            try {
                invoker(subscriber)
            } catch (_ : AbstractMethodError) { }
        }
    }

    /**
     * apply writes to disk asynchronously, while a later read through syncPreferences already sees
     * the new value.
     */
    private fun setSyncState(state : String) {
        val editor = syncPreferences.edit()

        editor.putString(SYNC_STATE_KEY, state)
        editor.apply()
    }

    /**
     * Looked up on each access rather than cached.
     */
    private val syncPreferences: SharedPreferences
        get() = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE)

    companion object {
        // Reading it before init has run throws.
        lateinit var instance : SyncController

        // Each call replaces instance with a new controller; subscribers of the old one are not
        // carried over.
        @Synchronized
        fun init(context: Context) {
            instance = SyncController(context)
        }
    }
}
