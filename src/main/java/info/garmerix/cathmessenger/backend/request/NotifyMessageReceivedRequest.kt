/*
 * Describes an authenticated POST to message/delivered that reports one message, by its UUID,
 * together with this device's token, and types the empty reply as Unit.
 */
package info.garmerix.cathmessenger.backend.request

import com.google.gson.annotations.Expose
import info.garmerix.cathmessenger.backend.request.restclient.IContainDeviceToken
import info.garmerix.cathmessenger.backend.request.restclient.IRequest
import info.garmerix.cathmessenger.backend.request.restclient.RestVerb
import java.util.UUID

class NotifyMessageReceivedRequest(messageId: UUID) : IRequest<Unit>, IContainDeviceToken {
    @Expose
    val messageId: UUID = messageId
    /**
     * Read from the shared top-level deviceToken once, at construction, so later changes to that
     * value do not reach an existing instance.
     */
    override val deviceToken: String = info.garmerix.cathmessenger.deviceToken

    override val restVerb: RestVerb
        get() = RestVerb.POST
    override val route: String
        get() = "message/delivered"
    override val typeOut: Class<Unit>
        get() = Unit::class.java

    override val requiresAuthentication: Boolean
        get() = true
}
