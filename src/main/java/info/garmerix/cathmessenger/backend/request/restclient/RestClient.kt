/*
 * Sends one typed IRequest to the backend through Fuel and reports the outcome to an
 * IAsyncResponse callback. getResponseAsync first has setTokenHeader put the auth token into
 * FuelManager's shared base headers, fetching and storing a new token through a nested RestClient
 * when none is stored. It then picks a Fuel call from the verb and the upload or download flag.
 * Every branch hands its result to handleResponse. handleResponse either parses the body with Gson
 * into typeOut or turns the error headers into a BackendError. A token error instead gets a new
 * token and replays the request with the cached callback.
 */
package info.garmerix.cathmessenger.backend.request.restclient

import android.content.Context
import android.util.Log
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.BlobDataPart
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.result.Result
import info.garmerix.cathmessenger.getAuthToken
import info.garmerix.cathmessenger.getCredentials
import info.garmerix.cathmessenger.getGson
import info.garmerix.cathmessenger.persistToken
import info.garmerix.cathmessenger.stringEmpty
import info.garmerix.cathmessenger.backend.request.RequestNewAuthTokenRequest
import info.garmerix.cathmessenger.backend.response.BackendError
import info.garmerix.cathmessenger.backend.response.BackendErrorCode
import info.garmerix.cathmessenger.backend.response.NewAuthTokenResponse
import info.garmerix.cathmessenger.event.GlobalEventDispatcher
import info.garmerix.cathmessenger.exceptions.ShitHappensException
import info.garmerix.cathmessenger.models.AuthToken
import info.garmerix.cathmessenger.services.IAsyncResponse
import java.net.SocketTimeoutException

private const val BASE_PATH = "https://api.backend.example"
/**
 * Backend every URL is built from, read once: the JVM system property cathmessenger.backend (for
 * example http://127.0.0.1:8080, no trailing slash) when set, else BASE_PATH.
 */
private val backendPath: String = System.getProperty("cathmessenger.backend", BASE_PATH)
/**
 * The auth token goes out under this header. setHeaders installs it as a Fuel base header, so it
 * rides on every later request made through FuelManager.instance, not only this one.
 */
private const val AUTH_HEADER = "X-Auth-Token"

/**
 * Added to the plain POST, PUT, GET and DELETE calls; the multipart upload branch does not add it.
 */
private val DEFAULT_CONTENT_TYPE = mapOf("Content-Type" to "application/json")

/**
 * One instance wraps one request and may send it more than once, because a token error makes
 * handleResponse call getResponseAsync again on the same instance.
 */
class RestClient<TResponse>(private val context: Context,
                            /**This class provides an abstraction of making HTTP requests to specific REST resources.
                            Strongly typed. It'll handle serialisation automatically.*/
                            private val request: IRequest<TResponse>) {

    // Holds the callback from the latest getResponseAsync call, for progress reports and for the
    // replay after a token refresh. It starts as a handler that ignores success, so the field is
    // never null before the first call.
    private var responseCallbackCache: IAsyncResponse<in TResponse, in BackendError> = object : IAsyncResponse<TResponse?, BackendError> {
        override fun onSuccess(response: TResponse?) {}
    }
    // The same Gson instance serialises the request object into the body and parses response
    // bodies into typeOut.
    private val gson = getGson(true)
    // Built on each read from backendPath plus the route, so a route of "conversations" gives
    // "<backendPath>/conversations"; routes are expected without a leading slash.
    private val fullPath: String
        get() = "$backendPath/" + request.route

    // The lock covers only the setup and dispatch. Responses arrive later in Fuel callbacks, and
    // overlapping calls on one instance share responseCallbackCache.
    @Synchronized fun getResponseAsync(callback: IAsyncResponse<in TResponse, in BackendError>) {
        // Checked before anything is sent, because only the POST branch wires up the multipart
        // upload.
        if (request.isStreamUpload && request.restVerb != RestVerb.POST)
            throw ShitHappensException("Uploading streams is only possible on POST verb.")

        // Sets the base path on the process-wide FuelManager, so it applies to every Fuel user,
        // not only this client.
        FuelManager.instance.basePath = backendPath
        Log.i("RestClient", "Making request of type: ${request.restVerb} to $fullPath")

        // Cached before any network work, because a token error later replays the call with this
        // field rather than with the local parameter.
        responseCallbackCache = callback

        // The request is only sent once the token header is in place. With no stored token this
        // lambda runs only after the asynchronous token request succeeds.
        setTokenHeader {
            when (request.restVerb) {
                RestVerb.POST -> {
                    // The body is the whole request object serialised by Gson, so the fields of
                    // the IRequest implementation become the JSON sent.
                    val body = getSerializedBody()

                    if (request.isStreamUpload)
                    {
                        // The multipart body carries the JSON as form field "JsonPayload" and the
                        // stream as part "Bytes". Progress is readBytes / totalBytes, so 512 of
                        // 2048 bytes reports 0.25.
                        Fuel.upload(fullPath, parameters = listOf("JsonPayload" to body))
                                .add { BlobDataPart(request.uploadStream, name = "Bytes", filename = "Bytes", contentLength = request.uploadStreamSize) }
                                .timeout(request.timeout)
                                .timeoutRead(request.timeout)
                                .requestProgress { readBytes, totalBytes -> responseCallbackCache.onProgress1(readBytes.toDouble() / totalBytes) }
                                .responseString { _, _, result -> handleResponse(result, callback) }
                    }
                    else
                    {
                        Fuel.post(fullPath)
                                .header(DEFAULT_CONTENT_TYPE)
                                .body(body)
                                .timeout(request.timeout)
                                .timeoutRead(request.timeout)
                                .responseString { _, _, result -> handleResponse(result, callback) }
                    }
                }
                RestVerb.PUT -> {
                    val body = getSerializedBody()

                    // Sent like the non-upload POST: a JSON body with the default content type.
                    Fuel.put(fullPath)
                            .timeout(request.timeout)
                            .timeoutRead(request.timeout)
                            .header(DEFAULT_CONTENT_TYPE)
                            .body(body)
                            .responseString { _, _, result -> handleResponse(result, callback) }
                }
                RestVerb.GET -> {
                    // The response body is written to downloadDestinationFile, and progress uses
                    // the same read/total ratio as the upload.
                    if (request.isDownload) {
                        Fuel.download(fullPath)
                                .fileDestination { _, _ -> request.downloadDestinationFile }
                                .timeout(request.timeout)
                                .timeoutRead(request.timeout)
                                .responseProgress { readBytes, totalBytes -> responseCallbackCache.onProgress1(readBytes.toDouble() / totalBytes) }
                                .responseString { _, _, result -> handleResponse(result, callback) }
                    } else {
                        // A GET carries no body, only the JSON content type header.
                        Fuel.get(fullPath)
                                .timeout(request.timeout)
                                .timeoutRead(request.timeout)
                                .header(DEFAULT_CONTENT_TYPE)
                                .responseString { _, _, result -> handleResponse(result, callback) }
                    }
                }
                RestVerb.DELETE -> {
                    // DELETE also sends the serialised request as its body and asks for a JSON
                    // reply.
                    Fuel.delete(fullPath)
                            .timeout(request.timeout)
                            .timeoutRead(request.timeout)
                            .header(DEFAULT_CONTENT_TYPE + ("Accept" to "application/json"))
                            .body(getSerializedBody())
                            .responseString { _, _, result -> handleResponse(result, callback) }
                }
            }
        }
    }

    // Requests that need no auth run at once and leave any base headers set earlier untouched.
    // Otherwise the stored token is used, or a new one is fetched first.
    private fun setTokenHeader(whenDone: () -> Unit)
    {
        if (!request.requiresAuthentication)
        {
            whenDone.invoke()
            return
        }

        if (getAuthToken(context) == null)
        {
            // whenDone runs only if the token fetch succeeds; see the error handling in
            // acquireAndPersistNewToken.
            acquireAndPersistNewToken {
                setHeaders(it)
                whenDone.invoke()
            }
        }
        else
        {
            setHeaders(getAuthToken(context)!!)
            whenDone.invoke()
        }
    }

    private fun setHeaders(token: AuthToken) {
        // Replaces the whole shared baseHeaders map with just the token header; token.token must
        // be non-null here.
        FuelManager.instance.baseHeaders = mapOf(AUTH_HEADER to token.token!!)
    }

    private fun acquireAndPersistNewToken(whenDone: (AuthToken) -> Unit)
    {
        // Stored credentials supply the username and account key for the token request.
        val credential = getCredentials(context)
        val request = RequestNewAuthTokenRequest(credential.username, credential.accountKey)

        // A fresh RestClient sends the token request, so its result goes through the same
        // handleResponse path.
        RestClient(context, request).getResponseAsync(object : IAsyncResponse<NewAuthTokenResponse?, BackendError>
        {
            override fun onSuccess(response: NewAuthTokenResponse?)
            {
                // The token is persisted before whenDone runs, so the following getAuthToken calls
                // read the new token.
                persistToken(context, response?.token!!)
                whenDone(response.token)
            }

            override fun onError(error: BackendError)
            {
                // On ServerTimeout nothing is called, so whenDone never runs. Any other error
                // rethrows its original exception out of the nested client's response handler.
                when (error.errorCode)
                {
                    // Timeouts are ignored here
                    BackendErrorCode.ServerTimeout ->
                    {

                    }
                    else ->
                    {
                        throw error.originalException
                    }
                }
            }
        })
    }

    /**Has both the success and error callback. Because otherwise, how can we
     * figure out is it the successful case or error case?*/
    internal fun handleResponse(result: Result<Any, FuelError>, callback: IAsyncResponse<in TResponse, in BackendError>?) {
        // result.get() returns the value on success and throws the FuelError on failure, which
        // sends control to the catch block.
        try {
            val dataReceived = result.get()

            // The upload stream is closed only on success; the uploadStream getter is read again
            // here.
            if (request.isStreamUpload)
                request.uploadStream?.close()

            // When typeOut is Unit, the body is not parsed and onSuccess receives Unit.
            if (request.typeOut == Unit::class.java)
                // Unit responses skip parsing, and the cast is unchecked.
                callback?.onSuccess(Unit as TResponse)
            else
                if (dataReceived is String)
                    // Fuel's responseString yields a String, which Gson parses into typeOut. Any
                    // other value calls no callback.
                    callback?.onSuccess(gson.fromJson(dataReceived, request.typeOut))
        } catch (ex: FuelError) {
            // A missing X-Error-Code header gives null, and fromInt(null) is null. A header of
            // "9000002" maps to Security_TokenExpired.
            val code = if (ex.response.headers["X-Error-Code"]?.firstOrNull() != null)
                ex.response.headers["X-Error-Code"]!!.first().toInt() else null
            val serverErrorCode = BackendErrorCode.fromInt(code)

            // For the three token errors the callback gets no error. A new token is stored and the
            // whole request is replayed through getResponseAsync with responseCallbackCache.
            if (isReacquiringAuthTokenNecessary(serverErrorCode))
                acquireAndPersistNewToken { getResponseAsync(responseCallbackCache) }
            else {
                val errorCodeValue = ex.response.headers["X-Error-Code-Value"]?.firstOrNull()
                var errorMessage = ex.response.headers["X-Error-Message"]?.firstOrNull() ?: stringEmpty()
                // A socket timeout overrides any header code with ServerTimeout, fires the global
                // timeout event and sets a fixed message.
                val errorCode = if (ex.exception is SocketTimeoutException) {
                    GlobalEventDispatcher.dispatch { it.onBackendRequestServerTimeout() }
                    errorMessage = "Server offline or timeout. Please try again later."
                    BackendErrorCode.ServerTimeout
                } else {
                    serverErrorCode
                }
                // Message order: the X-Error-Message header, then the FuelError message, then
                // "Unknown".
                if (errorMessage == stringEmpty())
                    errorMessage = ex.message ?: "Unknown"
                callback?.onError(BackendError(errorCode = errorCode, errorCodeValue = errorCodeValue,
                        message = errorMessage, originalException = ex))
            }
        }
    }

    // Only these three security codes trigger a token refresh; every other code reaches onError.
    private fun isReacquiringAuthTokenNecessary(errorCode: BackendErrorCode?): Boolean {
        return errorCode == BackendErrorCode.Security_TokenExpired ||
                errorCode == BackendErrorCode.Security_UnknownToken ||
                errorCode == BackendErrorCode.Security_TokenFormatError
    }

    // Serialises the request object itself, not a separate body type.
    private fun getSerializedBody(): String = gson.toJson(request)
}
