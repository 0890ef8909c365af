/*
 * Describes an authenticated GET for a single message by its id, decoded as GetMessageResponse.
 */
package info.garmerix.cathmessenger.backend.request

import info.garmerix.cathmessenger.backend.request.restclient.IRequest
import info.garmerix.cathmessenger.backend.request.restclient.RestVerb
import info.garmerix.cathmessenger.backend.response.GetMessageResponse
import java.util.UUID

internal class GetMessageRequest(val id: UUID) : IRequest<GetMessageResponse> {
    override val restVerb = RestVerb.GET
    /**
     * The id is inserted with its toString form, giving message/ followed by the hyphenated UUID.
     */
    override val route = "message/$id"
    override val typeOut = GetMessageResponse::class.java
    override val requiresAuthentication: Boolean = true
}
