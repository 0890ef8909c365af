/*
 * Describes an authenticated GET for the latest messages of a conversation. It shares
 * GetMessagesResponse with the range request but is keyed by conversation id rather than message
 * id.
 */
package info.garmerix.cathmessenger.backend.request

import info.garmerix.cathmessenger.backend.request.restclient.IRequest
import info.garmerix.cathmessenger.backend.request.restclient.RestVerb
import info.garmerix.cathmessenger.backend.response.GetMessagesResponse
import java.util.UUID

internal class GetMessagesRequest(conversationId: UUID, count: Int) : IRequest<GetMessagesResponse> {
    override val restVerb = RestVerb.GET
    /**
     * count is not validated here; whatever value the caller passes is sent in the query string
     * unchanged.
     */
    override val route = "message/latest/$conversationId?count=$count"
    override val typeOut = GetMessagesResponse::class.java
    override val requiresAuthentication: Boolean = true
}
