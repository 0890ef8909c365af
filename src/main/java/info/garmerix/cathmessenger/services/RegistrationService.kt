/*
 * Registers a new account by generating an RSA key pair in the background, then sending the
 * encoded public key and a new account key to the backend. When the backend returns a UUID, it
 * builds a Credential that keeps both keys locally. It also asks the backend whether a username is
 * already taken. All results and failures come back through the callbacks the caller passes in.
 */
package info.garmerix.cathmessenger.services

import android.content.Context
import info.garmerix.cathmessenger.backend.request.RegistrationRequest
import info.garmerix.cathmessenger.backend.request.UserExistsRequest
import info.garmerix.cathmessenger.backend.request.restclient.RestClient
import info.garmerix.cathmessenger.backend.response.BackendError
import info.garmerix.cathmessenger.crypto.RSAKeyPairsGenerator
import info.garmerix.cathmessenger.exceptions.ShitHappensException
import info.garmerix.cathmessenger.generateSecureKey
import info.garmerix.cathmessenger.models.Credential
import info.garmerix.cathmessenger.services.interfaces.IRegistrationService
import info.garmerix.cathmessenger.stringEmpty
import info.garmerix.cathmessenger.toBase64String
import java.util.UUID
import org.joda.time.DateTime
import org.joda.time.DateTimeZone

/**
 * Length argument given to generateSecureKey for the account key, which is both sent to the
 * backend and kept in the Credential.
 */
const val accountKeySize = 45

/**
 * Registers a user in three reported steps. Key generation and the backend call are both
 * asynchronous, so every callback but the first step report fires later, never from within this
 * call.
 */
class RegistrationService(private val context: Context) : IRegistrationService {
    /**
     * Steps are reported in declaration order. FINISH_REGISTERING_ON_BACKEND is reported only when
     * the backend answers successfully, so a backend error stops the sequence after
     * START_REGISTERING_ON_BACKEND.
     */
    enum class RegistrationStep {
        START_GENERATING_KEY_PAIRS,
        START_REGISTERING_ON_BACKEND,
        FINISH_REGISTERING_ON_BACKEND
    }

    override fun performRegistration(
        username: String,
        firstName: String,
        lastName: String,
        stepsCallback: (RegistrationStep) -> Unit,
        onError: (BackendError) -> Unit,
        registrationCallback: (Credential) -> Unit
    ) {
        // Reported from within this call, before key generation begins.
        stepsCallback?.invoke(RegistrationStep.START_GENERATING_KEY_PAIRS)
        RSAKeyPairsGenerator().generateKeyPairsAsync { publicKey, privateKey ->
            stepsCallback?.invoke(RegistrationStep.START_REGISTERING_ON_BACKEND)
            // One account key is generated per registration, and the same value goes into the
            // request and the Credential, so the stored credential matches what the backend
            // received.
            val accountKey = generateSecureKey(accountKeySize)
            // Only the public key leaves the device; the private key is used only when the
            // Credential is built.
            val request = RegistrationRequest(
                username,
                firstName,
                lastName,
                publicKey!!.encoded.toBase64String(),
                accountKey
            )
            RestClient(context, request).getResponseAsync(object :
                IAsyncResponse<UUID?, BackendError> {
                override fun onSuccess(response: UUID?) {
                    // Reported before the Credential is built and handed to registrationCallback.
                    stepsCallback?.invoke(RegistrationStep.FINISH_REGISTERING_ON_BACKEND)
                    // The backend UUID must be non-null; a null response throws here. The
                    // timestamp is taken in UTC.
                    val credential = Credential(
                        response!!,
                        firstName ?: stringEmpty(),
                        lastName ?: stringEmpty(),
                        username,
                        DateTime(DateTimeZone.UTC).toString(),
                        publicKey.encoded,
                        privateKey!!.encoded,
                        accountKey
                    )
                    registrationCallback(credential)
                }

                // On a backend error, registrationCallback is never invoked and no Credential is
                // built.
                override fun onError(error: BackendError) {
                    onError?.invoke(error)
                }

            })
        }
    }

    /**
     * Passes the backend's Boolean answer for the username to callback.
     */
    override fun userExists(
        username: String,
        callback: (Boolean) -> Unit, onError: (BackendError) -> Unit
    ) {
        RestClient(context, UserExistsRequest(username)).getResponseAsync(
            object : IAsyncResponse<Boolean?, BackendError> {
                override fun onSuccess(response: Boolean?) {
                    // A null response is reported through onError, so the caller always hears back.
                    if (response != null) {
                        callback(response)
                    } else {
                        onError(BackendError(null, null, "No answer to the username check.", ShitHappensException("No answer to the username check.")))
                    }
                }

                // Backend errors are forwarded unchanged.
                override fun onError(error: BackendError) = onError(error)
            })
    }

}
