/*
 * Describes an authenticated POST to conversation/leave carrying the conversation id, the
 * blockInterlocutor flag and the device token. The reply has no declared body type.
 */
package info.garmerix.cathmessenger.backend.request

import com.google.gson.annotations.Expose
import info.garmerix.cathmessenger.backend.request.restclient.IContainDeviceToken
import info.garmerix.cathmessenger.backend.request.restclient.IRequest
import info.garmerix.cathmessenger.backend.request.restclient.RestVerb
import info.garmerix.cathmessenger.getDeviceToken
import java.util.UUID

internal class LeaveConversationRequest(
    @Expose val conversationId: UUID,
    @Expose val blockInterlocutor: Boolean
) : IRequest<Unit>, IContainDeviceToken {
    @Expose override val deviceToken = getDeviceToken()
    override val restVerb = RestVerb.POST
    override val route = "conversation/leave"
    override val typeOut = Unit::class.java
    override val requiresAuthentication: Boolean = true
}
