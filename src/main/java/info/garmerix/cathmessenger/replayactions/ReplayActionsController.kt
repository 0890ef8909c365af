/*
 * Pulls pending replay actions from the backend and runs them one at a time, each through a
 * processor that the injected factory picks for it. When a processor succeeds, its payload becomes
 * a global event chosen by the action type, and the action's id is recorded. After the last
 * action, the recorded ids go to the backend in one batch update. Only one pass runs at once:
 * start calls that arrive meanwhile are counted, and proceedWithNextCall, which ends every pass,
 * starts another while the count stays above zero. init must run before instance is read.
 */
package info.garmerix.cathmessenger.replayactions

import android.content.Context
import android.util.Log
import info.garmerix.cathmessenger.GlobalState
import info.garmerix.cathmessenger.INeedATimer
import info.garmerix.cathmessenger.backend.request.BatchUpdateReplayActionStateRequest
import info.garmerix.cathmessenger.backend.request.GetReplayActionsRequest
import info.garmerix.cathmessenger.backend.request.restclient.RestClient
import info.garmerix.cathmessenger.backend.response.BackendError
import info.garmerix.cathmessenger.backend.response.GetReplayActionsResponse
import info.garmerix.cathmessenger.event.GlobalEventDispatcher
import info.garmerix.cathmessenger.executeNotOftenThan
import info.garmerix.cathmessenger.models.Message
import info.garmerix.cathmessenger.models.ReplayAction
import info.garmerix.cathmessenger.models.ReplayActionType
import info.garmerix.cathmessenger.replayactions.processors.InterlocutorAddedToConversationReplayActionProcessor
import info.garmerix.cathmessenger.replayactions.processors.InterlocutorLeftConversationReplayActionProcessor
import info.garmerix.cathmessenger.replayactions.processors.ProfilePictureUpdatedReplayActionProcessor
import info.garmerix.cathmessenger.services.IAsyncResponse
import java.util.Random
import java.util.Timer
import java.util.UUID
import javax.inject.Inject

private const val SERVICE_TAG = "ReplActn_Contr"

class ReplayActionsController private constructor(private val context: Context) : INeedATimer {

    companion object {
        /**
         * Set only by init; reading it earlier throws UninitializedPropertyAccessException, and a
         * second init replaces it with a new controller.
         */
        lateinit var instance: ReplayActionsController

        @Synchronized
        fun init(context: Context) {
            ReplayActionsController.instance = ReplayActionsController(context)
        }
    }

    init {
        GlobalState.servicesComponentGraph.inject(this)
        Log.i(SERVICE_TAG, "Instance started...")
    }

    @Inject
    lateinit var factory: ReplayActionsProcessorFactory

    override var timer: Timer? = null
    /**
     * True from the start of a fetch until proceedWithNextCall; while it is set, start only counts
     * the call.
     */
    internal var processingInProgress = false
    /**
     * Counts start calls not yet served by a pass, the running one included. Trace: one call
     * starts a pass (1) and two more arrive during it (3); the end drops it to 2, then 1, and
     * start raises it to 2 for a second pass; that pass ends at 1, drops to 0, start makes 1 for a
     * third, which ends at 0.
     */
    private var startCallsQueueCount = 0
    /**
     * Ids of actions whose processor succeeded in the current pass; these are what the batch
     * update sends.
     */
    internal var processedReplayActionIds: MutableList<UUID> = mutableListOf()

    @Synchronized
    fun start() { executeNotOftenThan(this, 1000) {
        ++startCallsQueueCount

        if (processingInProgress) {
            Log.i(SERVICE_TAG, "Received request for one more call while it's in processing...")
            return@executeNotOftenThan
        }

        // A random number from 0 to 39999 in hex, so 255 gives ff; it only tags this pass in log
        // lines.
        val jobId = Random().nextInt(40000).toString(16)
        Log.i(SERVICE_TAG, "Start processing queue. Queue count is $startCallsQueueCount, job id is $jobId.")

        processingInProgress = true
        this.getReplayActions { actions: List<ReplayAction> ->
            if (actions.isEmpty()) {
                proceedWithNextCall()
            } else {
                Log.i(SERVICE_TAG, "Found ${actions.count()} jobs to process.")

                // Reset so the batch update reports only this pass's ids.
                processedReplayActionIds = mutableListOf()
                processRecursively(actions.toMutableList(), jobId)
            }
            // The pass is over only when proceedWithNextCall runs, which clears processingInProgress.
        }
    } }

    /**
     * Works on the head of the list; either callback removes it and recurses on the rest, so
     * actions run strictly in order and the next starts only after the previous processor reports.
     * An empty list ends the pass.
     */
    @Synchronized
    internal fun processRecursively(actions: MutableList<ReplayAction>, jobId: String) {
        if (actions.isEmpty()) {
            onAllReplayActionsFinishedProcessing()
            return
        }

        Log.i(SERVICE_TAG, "Processing replay action with id: ${actions[0].id}, " +
                "type: ${actions[0].type}, from job id $jobId.")

        val action = actions[0]
        val nextItem = {
            actions.remove(action).also { processRecursively(actions, jobId) }
            Unit
        }
        // Both callbacks are set before process() runs, since the processor reports through them.
        val processor = factory.getProcessor(action)
        processor.onFinished = {
            handleProcessorFinishedEvent(it, action.type)
            processedReplayActionIds.add(action.id)
            Log.i(SERVICE_TAG, "Successfully processed replay action with id: ${action.id} " +
                "from job id $jobId.")
            nextItem.invoke()
        }
        // A failed action is still removed so the pass moves on, but its id is not recorded and so
        // is left out of the batch update.
        processor.onFail = {
            handleProcessorErrorEvent(it)
            Log.i(SERVICE_TAG, "Failed processing replay action with id: ${action.id} " +
                "from job id: $jobId.")
            nextItem.invoke()
        }
        processor.process()
    }

    /**
     * Ends the pass either at once or after the batch update answers; success and error end it the
     * same way.
     */
    private fun onAllReplayActionsFinishedProcessing() {
        // When no action succeeded there is nothing to report, and no request is sent; the pass
        // ends here.
        if (processedReplayActionIds.isEmpty()) {
            proceedWithNextCall()
            return
        }

        val request = BatchUpdateReplayActionStateRequest(processedReplayActionIds)
        RestClient<Unit>(context, request).getResponseAsync(object : IAsyncResponse<Unit, BackendError> {
            override fun onSuccess(response: Unit) {
                // The next pass starts only after the backend answers the update; the ids not
                // confirmed are fetched again then.
                proceedWithNextCall()
            }
            override fun onError(error: BackendError) {
                proceedWithNextCall()
            }
        })
    }

    internal fun proceedWithNextCall() {
        processingInProgress = false
        // Takes off the call served by this pass; if calls are still waiting, one more is taken
        // off here because start adds it back.
        --startCallsQueueCount
        Log.i(SERVICE_TAG, "Finished processing queue. Queue count is $startCallsQueueCount.")

        if (startCallsQueueCount == 0) return

        --startCallsQueueCount
        start()
    }

    @Synchronized
    private fun handleProcessorFinishedEvent(processorCallbackData: Any, actionType: ReplayActionType) {
        when (actionType) {
            ReplayActionType.CONVERSATION_REQUESTED ->
                GlobalEventDispatcher.dispatch { it.onConversationRequested(processorCallbackData as UUID) }
            ReplayActionType.NEW_MESSAGE_RECEIVED ->
                GlobalEventDispatcher.dispatch { it.onNewMessageReceived(processorCallbackData as Message) }
            ReplayActionType.INTERLOCUTOR_ADDED_TO_CONVERSATION -> {
                val model = processorCallbackData as InterlocutorAddedToConversationReplayActionProcessor.AddInterlocutorModel
                GlobalEventDispatcher.dispatch { it.onInterlocutorAddedToConversation(model.interlocutorId, model.conversationId) }
            }
            ReplayActionType.INTERLOCUTOR_LEFT_CONVERSATION -> {
                val model = processorCallbackData as InterlocutorLeftConversationReplayActionProcessor.InterlocutorLeftConversationModel
                GlobalEventDispatcher.dispatch { it.onInterlocutorLeftConversation(model.interlocutorId, model.conversationId) }
            }
            ReplayActionType.PROFILE_UPDATED -> {
                val model = processorCallbackData as ProfilePictureUpdatedReplayActionProcessor.ProfileUpdateModel
                GlobalEventDispatcher.dispatch { it.onProfilePictureUpdated(model.userId) }
            }
            ReplayActionType.MESSAGE_UPDATED -> {
                val message = processorCallbackData as Message
                GlobalEventDispatcher.dispatch { it.onMessageUpdated(message) }
            }
            else -> Unit
        }
    }

    private fun handleProcessorErrorEvent(exception: Exception) {

    }

    /**
     * Passes the fetched actions to the callback; a null body and a backend error both become an
     * empty list, which start treats as nothing to do, ending the pass.
     */
    private fun getReplayActions(callback: (List<ReplayAction>) -> Unit) {
        RestClient<GetReplayActionsResponse>(
            context,
            GetReplayActionsRequest()
        ).getResponseAsync(object : IAsyncResponse<GetReplayActionsResponse?, BackendError> {
            override fun onSuccess(response: GetReplayActionsResponse?) {
                if (response != null)
                    callback.invoke(response.replayActions)
                else defaultResponse()
            }
            override fun onError(error: BackendError) {
                defaultResponse()
            }
            private fun defaultResponse() {
                callback.invoke(listOf())
            }
        })
    }
}
