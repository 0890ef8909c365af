/*
 * Describes an authenticated POST to the conversation route that creates a conversation under an
 * id the caller picks, sending separately encrypted copies of the conversation key for the owner
 * and for the interlocutor.
 */
package info.garmerix.cathmessenger.backend.request

import com.google.gson.annotations.Expose
import info.garmerix.cathmessenger.backend.request.restclient.IContainDeviceToken
import info.garmerix.cathmessenger.backend.request.restclient.IRequest
import info.garmerix.cathmessenger.backend.request.restclient.RestVerb
import info.garmerix.cathmessenger.getDeviceToken
import java.util.UUID

data class CreateConversationRequest(
    @Expose val id: UUID,
    @Expose val interlocutorUserId: UUID,
    @Expose val ownerEncryptedConversationKey: ByteArray,
    @Expose val interlocutorEncryptedConversationKey: ByteArray,
	@Expose override val deviceToken: String? = getDeviceToken()
) : IRequest<Unit>, IContainDeviceToken {

	override val restVerb: RestVerb = RestVerb.POST

	override val route: String = "conversation"

	override val typeOut: Class<Unit> = Unit::class.java

	override val requiresAuthentication: Boolean = true
}
