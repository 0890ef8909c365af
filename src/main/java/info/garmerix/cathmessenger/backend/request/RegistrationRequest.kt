/*
 * Describes an unauthenticated POST to registration that carries the user's names and keys and
 * reads the reply as a UUID.
 */
package info.garmerix.cathmessenger.backend.request

import com.google.gson.annotations.Expose
import info.garmerix.cathmessenger.backend.request.restclient.IRequest
import info.garmerix.cathmessenger.backend.request.restclient.RestVerb
import java.util.UUID

/**
 * As a data class it compares and hashes by all five body fields; only username and accountKey are
 * non-null.
 */
data class RegistrationRequest (
    @Expose val username: String,
    @Expose val firstName: String?,
    @Expose val lastName: String?,
    @Expose val publicKey: String?,
    @Expose val accountKey: String
) : IRequest<UUID> {
    override val requiresAuthentication: Boolean
        get() = false
    override val restVerb: RestVerb
        get() = RestVerb.POST
    override val route: String
        get() = "registration"
    override val typeOut: Class<UUID>
        get() = UUID::class.java
}
