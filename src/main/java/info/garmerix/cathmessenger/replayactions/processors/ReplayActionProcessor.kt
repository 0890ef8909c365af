/*
 * Base for replay action processors: it turns the payload string into a typed TPayload once, in
 * the constructor, and offers getMessage, which fetches a message from the backend asynchronously.
 * On success the response goes to the caller's callback. Backend errors go to the subclass's
 * onFail, wrapped in a ReplayActionException, so the callback only ever sees successful responses.
 */
package info.garmerix.cathmessenger.replayactions.processors

import android.content.Context
import info.garmerix.cathmessenger.backend.request.GetMessageRequest
import info.garmerix.cathmessenger.backend.request.restclient.RestClient
import info.garmerix.cathmessenger.backend.response.BackendError
import info.garmerix.cathmessenger.backend.response.GetMessageResponse
import info.garmerix.cathmessenger.replayactions.ICanProcessReplayAction
import info.garmerix.cathmessenger.replayactions.ReplayActionException
import info.garmerix.cathmessenger.services.IAsyncResponse
import info.garmerix.cathmessenger.toObject
import java.util.UUID

abstract class ReplayActionProcessor<TPayload>(
        payloadString: String,
        protected val context: Context,
        payloadType: Class<TPayload>) : ICanProcessReplayAction {
    /**
     * Parsed during construction, before any onFail can be assigned.
     */
    protected val payload: TPayload = payloadString.toObject(payloadType)

    protected fun getMessage(messageId: UUID, callback: (getMessageResponse: GetMessageResponse) -> Unit) {
        val getMessageRequest = GetMessageRequest(messageId)
        val client = RestClient(context, getMessageRequest)

        client.getResponseAsync(object : IAsyncResponse<GetMessageResponse, BackendError> {
            override fun onSuccess(response: GetMessageResponse) = callback(response)
            override fun onError(error: BackendError) = onFail(ReplayActionException(error.message))
        })
    }
}
