/*
 * Describes an authenticated POST to replayactions whose only payload field is the device token,
 * with the reply decoded as GetReplayActionsResponse.
 */
package info.garmerix.cathmessenger.backend.request

import com.google.gson.annotations.Expose
import info.garmerix.cathmessenger.backend.request.restclient.IContainDeviceToken
import info.garmerix.cathmessenger.backend.request.restclient.IRequest
import info.garmerix.cathmessenger.backend.request.restclient.RestVerb
import info.garmerix.cathmessenger.backend.response.GetReplayActionsResponse
import info.garmerix.cathmessenger.getDeviceToken

internal class GetReplayActionsRequest : IRequest<GetReplayActionsResponse>, IContainDeviceToken {
    override val restVerb = RestVerb.POST
    override val route = "replayactions"
    override val typeOut = GetReplayActionsResponse::class.java
    override val requiresAuthentication: Boolean = true
    /**
     * getDeviceToken runs once, when the request object is built. A request kept and sent later
     * carries the token read at construction time, not a fresh one.
     */
    @Expose override val deviceToken = getDeviceToken()
}
