/*
 * Describes an authenticated POST to users/profile that uploads profile picture bytes as a stream,
 * with only the device token exposed as body data.
 */
package info.garmerix.cathmessenger.backend.request

import com.google.gson.annotations.Expose
import info.garmerix.cathmessenger.getDeviceToken
import info.garmerix.cathmessenger.backend.request.restclient.IContainDeviceToken
import info.garmerix.cathmessenger.backend.request.restclient.IRequest
import info.garmerix.cathmessenger.backend.request.restclient.RestVerb
import java.io.ByteArrayInputStream

/**
 * The picture bytes are private and never serialized. They are sent only through uploadStream, and
 * each read of it starts at the first byte.
 */
class UpdateProfileRequest(private val profilePictureBytes: ByteArray) : IRequest<Unit>,
	IContainDeviceToken {
	override val restVerb: RestVerb = RestVerb.POST
	override val route: String = "users/profile"
	override val typeOut: Class<Unit> = Unit::class.java
	override val requiresAuthentication: Boolean = true

	@Expose
	override val deviceToken: String? = getDeviceToken()

	override val uploadStream: ByteArrayInputStream
		get() = ByteArrayInputStream(profilePictureBytes)

	override val uploadStreamSize: Long
		get() = profilePictureBytes.size.toLong()

	override val timeout: Int
		get() = 30 * 1000

	override val isStreamUpload: Boolean
		get() = true
}
