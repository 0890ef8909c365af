/*
 * Replays an interlocutor-added action by fetching the added user from the backend and adding them
 * to the local conversation unless they are already there. The payload supplies the conversation,
 * the user and who invited them. Results go out only through onFinished and onFail, which must be
 * assigned before process() runs.
 */
package info.garmerix.cathmessenger.replayactions.processors

import android.content.Context
import info.garmerix.cathmessenger.backend.request.GetUserRequest
import info.garmerix.cathmessenger.backend.request.restclient.RestClient
import info.garmerix.cathmessenger.backend.response.BackendError
import info.garmerix.cathmessenger.models.User
import info.garmerix.cathmessenger.replayactions.ReplayActionException
import info.garmerix.cathmessenger.services.IAsyncResponse
import info.garmerix.cathmessenger.services.interfaces.IConversationService
import info.garmerix.cathmessenger.toExtendedInterlocutor
import info.garmerix.cathmessenger.toInterlocutor
import info.garmerix.cathmessenger.uuidEmpty
import java.util.UUID

class InterlocutorAddedToConversationReplayActionProcessor(
    payloadString: String,
    context: Context,
    private val conversationService: IConversationService
) : ReplayActionProcessor<InterlocutorAddedToConversationReplayActionProcessor.AddInterlocutorModel>(payloadString, context, AddInterlocutorModel::class.java) {

    override var onFinished: (Any) -> Unit = { _ -> }
    override var onFail: (Exception) -> Unit = { _ -> }

    override fun process() {
        RestClient(context, GetUserRequest(payload.interlocutorId)).getResponseAsync(object: IAsyncResponse<User?, BackendError> {
            override fun onSuccess(response: User?) {
                // A null user response returns silently, so neither callback fires.
                if (response == null) {
                    return
                }
                try {
                    // The inviter's id is carried on the extended interlocutor, which is flagged
                    // as not having left before it is stored.
                    val interlocutor = response.toInterlocutor().toExtendedInterlocutor(payload.invitedByUserId)
                    interlocutor.hasLeftConversation = false
                    conversationService.addInterlocutorLocallyIfNotAlreadyAdded(interlocutor, payload.conversationId)
                    // Success reports the whole payload model, not an id as the
                    // conversation-requested processor does.
                    onFinished(payload)
                }
                catch (ex: Exception) {
                    // Any exception from conversion or storage goes to onFail instead of escaping
                    // the network callback.
                    onFail(ex)
                }
            }
            override fun onError(error: BackendError) {
                onFail(ReplayActionException(error.message))
            }
        })
    }

    /**
     * All three ids hold the empty UUID until the parsed payload sets them.
     */
    class AddInterlocutorModel {
        var conversationId: UUID = uuidEmpty()
        var interlocutorId: UUID = uuidEmpty()
        var invitedByUserId: UUID = uuidEmpty()
    }
}
