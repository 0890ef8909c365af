/*
 * Describes an authenticated GET to the conversation route whose reply is decoded as
 * GetConversationsResponse. It takes no arguments, so every instance builds the same request.
 */
package info.garmerix.cathmessenger.backend.request

import info.garmerix.cathmessenger.backend.request.restclient.IRequest
import info.garmerix.cathmessenger.backend.request.restclient.RestVerb
import info.garmerix.cathmessenger.backend.response.GetConversationsResponse

internal class GetConversationsRequest : IRequest<GetConversationsResponse> {
    override val restVerb = RestVerb.GET
    override val route = "conversation"
    override val typeOut = GetConversationsResponse::class.java
    override val requiresAuthentication: Boolean = true
}
