/*
 * Describes an unauthenticated POST to security/authenticate that sends a username and account key
 * and reads the reply as a NewAuthTokenResponse.
 */
package info.garmerix.cathmessenger.backend.request

import com.google.gson.annotations.Expose
import info.garmerix.cathmessenger.backend.request.restclient.IRequest
import info.garmerix.cathmessenger.backend.request.restclient.RestVerb
import info.garmerix.cathmessenger.backend.response.NewAuthTokenResponse

/**
 * Both fields accept null, and the data class compares instances by these two values.
 */
data class RequestNewAuthTokenRequest (
    @Expose val username: String?,
    @Expose val accountKey: String?
) : IRequest<NewAuthTokenResponse> {
    override val requiresAuthentication: Boolean
        get() = false
    override val restVerb: RestVerb
        get() = RestVerb.POST
    override val route: String
        get() = "security/authenticate"
    override val typeOut: Class<NewAuthTokenResponse>
        get() = NewAuthTokenResponse::class.java
}
