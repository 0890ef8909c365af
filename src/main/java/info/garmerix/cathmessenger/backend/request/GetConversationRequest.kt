/*
 * Describes an authenticated GET of a single conversation by its id, with GetConversationResponse
 * as the declared result type.
 */
package info.garmerix.cathmessenger.backend.request

import info.garmerix.cathmessenger.backend.request.restclient.IRequest
import info.garmerix.cathmessenger.backend.request.restclient.RestVerb
import info.garmerix.cathmessenger.backend.response.GetConversationResponse
import java.util.UUID

class GetConversationRequest(conversationId: UUID) : IRequest<GetConversationResponse> {

	override val restVerb: RestVerb = RestVerb.GET

	/**
	 * Built once from the constructor parameter, which is not kept as a property, giving
	 * conversation/ followed by the UUID's hyphenated text.
	 */
	override val route: String = "conversation/$conversationId"

	override val typeOut: Class<GetConversationResponse> = GetConversationResponse::class.java

	override val requiresAuthentication: Boolean = true
}
