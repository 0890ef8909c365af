/*
 * Describes an authenticated DELETE of one message, with the message id placed in the route and
 * the device token as the only field marked with Expose.
 */
package info.garmerix.cathmessenger.backend.request

import com.google.gson.annotations.Expose
import info.garmerix.cathmessenger.backend.request.restclient.IContainDeviceToken
import info.garmerix.cathmessenger.backend.request.restclient.IRequest
import info.garmerix.cathmessenger.backend.request.restclient.RestVerb
import info.garmerix.cathmessenger.getDeviceToken
import java.util.UUID

class DeleteMessageRequest(val messageId: UUID) : IRequest<Unit>, IContainDeviceToken {
	@Expose
	override val deviceToken: String? = getDeviceToken()

	override val restVerb: RestVerb = RestVerb.DELETE

	override val route: String
		get() = "message/${messageId}"

	override val typeOut: Class<Unit> = Unit::class.java

	override val requiresAuthentication: Boolean = true
}
