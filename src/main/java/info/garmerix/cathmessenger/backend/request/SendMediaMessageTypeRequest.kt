/*
 * Describes an authenticated POST to message/image that sends media message metadata alongside a
 * raw byte upload. The exposed fields carry the device token, the ids, the creation time, the
 * message type and the encrypted video thumbnail. The media bytes travel separately as the upload
 * stream.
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
import java.io.ByteArrayInputStream
import java.util.UUID
import org.joda.time.DateTime

class SendMediaMessageTypeRequest : IRequest<Unit>, IContainDeviceToken {
	@Expose
	override val deviceToken: String? =
		getDeviceToken()

	@Expose
	var id: UUID = uuidEmpty()

	@Expose
	var conversationId: UUID = uuidEmpty()

	@Expose
	var createdOn: DateTime = dateTimeMinValue()

	@Expose
	var type: MessageType = MessageType.IMAGE

	@Expose
	var encryptedVideoThumbnail: ByteArray = emptyByteArray()

	/**
	 * Gson skips transient fields by default, so the verb, route, result type and auth flag stay
	 * out of the request body.
	 */
	@Transient
	override val restVerb: RestVerb = RestVerb.POST
	@Transient
	override val route: String = "message/image"
	@Transient
	override val typeOut: Class<Unit> = Unit::class.java
	@Transient
	override val requiresAuthentication: Boolean = true

	/**
	 * This field is not exposed, so the media payload reaches the server only through
	 * uploadStream.
	 */
	var bytes: ByteArray = emptyByteArray()
	/**
	 * Each read wraps bytes in a fresh stream positioned at zero, so every read starts at the
	 * first byte.
	 */
	override val uploadStream: ByteArrayInputStream
		get() = ByteArrayInputStream(bytes)

	override val uploadStreamSize: Long
		get() = bytes.size.toLong()

	override val timeout: Int
		get() = 30 * 1000

	override val isStreamUpload: Boolean
		get() = true
}
