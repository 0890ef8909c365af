/*
 * Describes an authenticated POST to message/typing that sends a conversation id, the isTyping
 * flag and the device token, with no declared reply type.
 */
package info.garmerix.cathmessenger.backend.request

import com.google.gson.annotations.Expose
import info.garmerix.cathmessenger.backend.request.restclient.IContainDeviceToken
import info.garmerix.cathmessenger.backend.request.restclient.IRequest
import info.garmerix.cathmessenger.backend.request.restclient.RestVerb
import info.garmerix.cathmessenger.getDeviceToken
import java.util.UUID

internal class NotifyIsTypingRequest(
    @Expose val conversationId: UUID,
    @Expose val isTyping: Boolean
) : IRequest<Unit>, IContainDeviceToken {
    @Expose override val deviceToken = getDeviceToken()
    override val restVerb = RestVerb.POST
    override val route = "message/typing"
    override val typeOut = Unit::class.java
    override val requiresAuthentication: Boolean = true
}
