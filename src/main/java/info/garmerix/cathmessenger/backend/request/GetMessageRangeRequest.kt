/*
 * Describes an authenticated GET for a run of messages anchored at one message id, decoded as
 * GetMessagesResponse.
 */
package info.garmerix.cathmessenger.backend.request

import info.garmerix.cathmessenger.backend.request.restclient.IRequest
import info.garmerix.cathmessenger.backend.request.restclient.RestVerb
import info.garmerix.cathmessenger.backend.response.GetMessagesResponse
import java.util.UUID

internal class GetMessageRangeRequest(messageId: UUID, count: Int) : IRequest<GetMessagesResponse> {
    override val restVerb = RestVerb.GET
    /**
     * count goes into the query string unchecked, so zero or negative values reach the server as
     * given; for example, -5 becomes ?count=-5.
     */
    override val route = "message/range/$messageId?count=$count"
    override val typeOut = GetMessagesResponse::class.java
    override val requiresAuthentication: Boolean = true
}
