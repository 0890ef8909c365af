/*
 * Describes an authenticated POST to message/seen whose body carries a list of message IDs.
 */
package info.garmerix.cathmessenger.backend.request

import com.google.gson.annotations.Expose
import info.garmerix.cathmessenger.backend.request.restclient.IRequest
import info.garmerix.cathmessenger.backend.request.restclient.RestVerb
import java.util.UUID
import kotlin.jvm.Transient

class NotifyMessagesSeenRequest : IRequest<Unit> {
    /**
     * The routing properties are marked transient so Gson leaves them out of the serialized body,
     * which holds only seenMessageIds.
     */
    @Transient
    override val restVerb: RestVerb = RestVerb.POST
    @Transient
    override val route: String = "message/seen"
    @Transient
    override val typeOut: Class<Unit> = Unit::class.java
    @Transient
    override val requiresAuthentication: Boolean = true

    @Expose
    var seenMessageIds: List<UUID> = emptyList()
}
