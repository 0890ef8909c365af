/*
 * Describes an authenticated POST to conversation/delete that carries the conversation id and the
 * device token in the body.
 */
package info.garmerix.cathmessenger.backend.request

import com.google.gson.annotations.Expose
import info.garmerix.cathmessenger.backend.request.restclient.IContainDeviceToken
import info.garmerix.cathmessenger.backend.request.restclient.IRequest
import info.garmerix.cathmessenger.backend.request.restclient.RestVerb
import info.garmerix.cathmessenger.getDeviceToken
import java.util.UUID

class DeleteConversationRequest(@Expose val conversationId: UUID) : IRequest<Unit>, IContainDeviceToken {
	@Expose
    override val deviceToken: String? = getDeviceToken()

	override val restVerb: RestVerb = RestVerb.POST

	/**
	 * The route is fixed, so it names no conversation; the server gets the id only from the
	 * exposed body fields.
	 */
	override val route: String = "conversation/delete"

	override val typeOut: Class<Unit> = Unit::class.java

	override val requiresAuthentication: Boolean = true
}
