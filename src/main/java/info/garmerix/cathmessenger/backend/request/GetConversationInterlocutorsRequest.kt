/*
 * Describes an authenticated GET for a conversation's interlocutors, with
 * GetConversationInterlocutorsResponse as its declared result type.
 */
package info.garmerix.cathmessenger.backend.request

import info.garmerix.cathmessenger.backend.request.restclient.IRequest
import info.garmerix.cathmessenger.backend.request.restclient.RestVerb
import info.garmerix.cathmessenger.backend.response.GetConversationInterlocutorsResponse
import java.util.UUID

/**
 * conversationId is a plain parameter, not a property, so it survives only inside the route
 * string.
 */
class GetConversationInterlocutorsRequest(conversationId : UUID) : IRequest<GetConversationInterlocutorsResponse> {
	override val restVerb: RestVerb = RestVerb.GET

	/**
	 * Fixed at construction: for id 123e4567-e89b-12d3-a456-426614174000 the route is
	 * conversation/123e4567-e89b-12d3-a456-426614174000/interlocutors.
	 */
	override val route: String = "conversation/$conversationId/interlocutors"

	override val typeOut: Class<GetConversationInterlocutorsResponse> = GetConversationInterlocutorsResponse::class.java

	override val requiresAuthentication: Boolean = true
}
