/*
 * Describes an authenticated POST to conversation/activedevice that sends one conversation ID
 * along with this device's token and expects no reply data.
 */
package info.garmerix.cathmessenger.backend.request

import com.google.gson.annotations.Expose
import info.garmerix.cathmessenger.backend.request.restclient.IContainDeviceToken
import info.garmerix.cathmessenger.backend.request.restclient.IRequest
import info.garmerix.cathmessenger.backend.request.restclient.RestVerb
import java.util.UUID

/**
 * The class and conversationId are open, so a subclass can override the ID it reports.
 */
open class RegisterConversationActiveDeviceRequest(conversationId: UUID) : IRequest<Unit>,
    IContainDeviceToken {
    @Expose
    open val conversationId: UUID = conversationId
    override val restVerb: RestVerb
        get() = RestVerb.POST
    override val route: String
        get() = "conversation/activedevice"
    override val typeOut: Class<Unit>
        get() = Unit::class.java

    override val requiresAuthentication: Boolean
        get() = true

    @Expose
    override val deviceToken: String = info.garmerix.cathmessenger.deviceToken
}
