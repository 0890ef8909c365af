/*
 * Describes an authenticated PUT to the conversation route that adds one interlocutor to an
 * existing conversation, sending that user's encrypted conversation key and the device token along
 * with both ids.
 */
package info.garmerix.cathmessenger.backend.request

import com.google.gson.annotations.Expose
import info.garmerix.cathmessenger.backend.request.restclient.IContainDeviceToken
import info.garmerix.cathmessenger.backend.request.restclient.IRequest
import info.garmerix.cathmessenger.backend.request.restclient.RestVerb
import info.garmerix.cathmessenger.getDeviceToken
import java.util.UUID

class AddInterlocutorToConversationRequest(
    @Expose val conversationId: UUID,
    @Expose val interlocutorIdToBeAdded: UUID,
    @Expose val interlocutorToBeAddedEncryptedConversationKey: ByteArray
) : IRequest<Unit>, IContainDeviceToken {
    @Expose
    override val deviceToken: String? = getDeviceToken()
    override val restVerb: RestVerb
        get() = RestVerb.PUT

    override val route: String
        get() = "conversation";

    override val typeOut: Class<Unit>
        get() = Unit::class.java

    override val requiresAuthentication: Boolean
        get() = true
}
