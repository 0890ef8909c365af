/*
 * Describes an authenticated POST to message that carries a text message as exposed fields: the
 * device token, the ids, the encrypted message bytes, the creation time and a type that defaults
 * to TEXT. The class is open so a subclass can reuse the same body with a different verb.
 */
package info.garmerix.cathmessenger.backend.request

import com.google.gson.annotations.Expose
import info.garmerix.cathmessenger.dateTimeMinValue
import info.garmerix.cathmessenger.emptyByteArray
import info.garmerix.cathmessenger.getDeviceToken
import info.garmerix.cathmessenger.backend.request.restclient.IContainDeviceToken
import info.garmerix.cathmessenger.backend.request.restclient.IRequest
import info.garmerix.cathmessenger.backend.request.restclient.RestVerb
import info.garmerix.cathmessenger.models.MessageType
import info.garmerix.cathmessenger.uuidEmpty
import java.util.UUID
import org.joda.time.DateTime

open class SendTextTypeMessageRequest : IRequest<Unit>, IContainDeviceToken {
	@Expose
	override val deviceToken: String? =
		getDeviceToken()

	@Expose
	var id: UUID = uuidEmpty()

	@Expose
	var conversationId: UUID = uuidEmpty()

	@Expose
	var encryptedMessage: ByteArray = emptyByteArray()

	@Expose
	var createdOn: DateTime = dateTimeMinValue()

	@Expose
	var type: MessageType = MessageType.TEXT

	/**
	 * Gson's default exclusion skips transient fields, so these routing details stay out of the
	 * JSON body.
	 */
	@Transient
	override val restVerb: RestVerb = RestVerb.POST
	@Transient
	override val route: String = "message"
	@Transient
	override val typeOut: Class<Unit> = Unit::class.java
	@Transient
	override val requiresAuthentication: Boolean = true
}
