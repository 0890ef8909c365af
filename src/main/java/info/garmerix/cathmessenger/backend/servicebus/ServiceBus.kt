/*
 * Stores each backend request as a persisted entry, then sends the entries the provider returns as
 * available. executeImmediately serializes the request with Gson and records its class name, a
 * READY_TO_PROCESS state and a new correlation id. It stores the entry, then calls
 * startProcessingEntries. That method rebuilds each request from its class name and JSON, marks it
 * IN_PROGRESS and sends it through RestClient. Success removes the entry; failure marks it FAILED
 * and saves the error text. init must run before instance is read.
 */
package info.garmerix.cathmessenger.backend.servicebus

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import info.garmerix.cathmessenger.GlobalState
import info.garmerix.cathmessenger.backend.request.restclient.IRequest
import info.garmerix.cathmessenger.backend.request.restclient.RestClient
import info.garmerix.cathmessenger.backend.response.BackendError
import info.garmerix.cathmessenger.exceptions.ShitHappensException
import info.garmerix.cathmessenger.getGson
import info.garmerix.cathmessenger.localdataaccess.providers.servicebus.IServiceBusProvider
import info.garmerix.cathmessenger.services.IAsyncResponse
import java.util.UUID
import javax.inject.Inject

private const val SERVICE_TAG = "ServiceBus"

/**
 * A new entry starts in this state, moves to IN_PROGRESS when it is sent and to FAILED on error;
 * on success the entry is removed.
 */
const val BUS_ENTRY_STATE_READY_TO_PROCESS = "READY_TO_PROCESS"

const val BUS_ENTRY_STATE_IN_PROGRESS = "IN_PROGRESS"

const val BUS_ENTRY_STATE_FAILED = "FAILED"

class ServiceBus {

    @Inject
    lateinit var serviceBusProvider: IServiceBusProvider

    companion object {
        /**
         * lateinit, so reading it before init has run throws UninitializedPropertyAccessException.
         */
        lateinit var instance: ServiceBus

        /**
         * Calling init again replaces the instance with a new one.
         */
        @Synchronized
        fun init(context: Context) {
            instance = ServiceBus(context)
        }
    }

    private val gson: Gson
    private val context: Context

    /**
     * Private, so instances come only from init; injection runs first so serviceBusProvider is set
     * before any call.
     */
    private constructor(context: Context) {
        GlobalState.providersComponentGraph.inject(this)
        this.context = context
        Log.i(SERVICE_TAG, "Instance started...")

        // The same Gson writes payloads in executeImmediately and reads them back in
        // startProcessingEntries, so both sides share one configuration.
        gson = getGson(false)
    }

    /**
     * Returns once processing has been started; the outcome reaches the caller only through
     * whenDone, which defaults to doing nothing.
     */
    @Synchronized
    fun <TResponse> executeImmediately(
            request: IRequest<TResponse>,
            whenDone: (wasSuccessful: Boolean, error: BackendError?) -> Unit =
                    { _: Boolean, _: BackendError? -> }
    ) {
        // The JSON payload and the runtime class name together are enough to rebuild this request
        // later, when the entry is read back.
        val jsonPayload = gson.toJson(request)
        val requestType = request.javaClass.name

        var busEntry = ServiceBusEntry()
        busEntry.payload = jsonPayload
        busEntry.requestClass = requestType
        busEntry.state = BUS_ENTRY_STATE_READY_TO_PROCESS
        busEntry.correlationId = UUID.randomUUID()

        Log.i(
                SERVICE_TAG,
                "Received a job of type $requestType, " +
                        "and correlation id ${busEntry.correlationId}. Start processing..."
        )

        // startProcessingEntries reads entries back from the provider instead of using busEntry,
        // so the entry must be stored first.
        serviceBusProvider.create(busEntry)
        startProcessingEntries(busEntry.correlationId, whenDone)
    }

    /**
     * Handles every entry the provider returns as available, which may include entries stored by
     * earlier calls, not only the new one.
     */
    @Synchronized
    private fun startProcessingEntries(
            correlationId: UUID,
            whenDone: (wasSuccessful: Boolean, error: BackendError?) -> Unit
    ) {
        var busEntries = serviceBusProvider.getAvailableEntries()
        Log.i(SERVICE_TAG, "Found ${busEntries.count()} jobs to process.")

        busEntries.forEach { e ->
            val requestType = Class.forName(e.requestClass)
            Log.i(
                    SERVICE_TAG,
                    "Processing job of type $requestType " +
                            "and correlation id ${e.correlationId}."
            )

            // The request is rebuilt from the stored runtime class, so its fields come back as
            // they were written; its response type is treated as Unit.
            val request = gson.fromJson(e.payload, requestType) as IRequest<Unit>
            // The entry is marked in progress before the send starts.
            serviceBusProvider.updateState(e.id, BUS_ENTRY_STATE_IN_PROGRESS)

            RestClient(context, request).getResponseAsync(object : IAsyncResponse<Unit, BackendError> {
                override fun onSuccess(response: Unit) {
                    try {
                        serviceBusProvider.remove(e.id)
                    } catch (ex: ShitHappensException) {
                    }
                    fireCallback(true, null)
                    Log.i(
                            SERVICE_TAG,
                            "Finished processing job of type $requestType " +
                                    "and correlation id ${e.correlationId}."
                    )
                }

                override fun onError(error: BackendError) {
                    // A failed entry is kept, with its state set to FAILED and the error message
                    // saved in its result.
                    serviceBusProvider.updateState(e.id, BUS_ENTRY_STATE_FAILED)
                    serviceBusProvider.updateResult(e.id, error.message!!)

                    fireCallback(false, error)
                    Log.e(
                            SERVICE_TAG,
                            "Failed processing job of type $requestType " +
                                    "and correlation id ${e.correlationId}. Reverted."
                    )
                }

                // Only the job that triggered this run reports back to the caller
                private fun fireCallback(wasSuccessful: Boolean, error: BackendError?) {
                    // Example: if entries A (stored earlier) and B (just created) run together,
                    // only B's outcome calls whenDone.
                    if (e.correlationId == correlationId) {
                        whenDone(wasSuccessful, error)
                    }
                }
            })
        }
    }
}
