/*
 * Describes an authenticated GET for one user by id, decoded straight into the User model rather
 * than a response wrapper.
 */
package info.garmerix.cathmessenger.backend.request

import info.garmerix.cathmessenger.backend.request.restclient.IRequest
import info.garmerix.cathmessenger.backend.request.restclient.RestVerb
import info.garmerix.cathmessenger.models.User
import java.util.UUID

internal class GetUserRequest(userId: UUID) : IRequest<User> {
    override val restVerb = RestVerb.GET
    override val route = "users/$userId"
    override val typeOut = User::class.java
    override val requiresAuthentication: Boolean = true
}
