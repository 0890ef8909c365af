/*
 * Describes an authenticated PUT to the replayactions route that sends a whole list of replay
 * action ids in one call and declares Unit as its result type.
 */
package info.garmerix.cathmessenger.backend.request

import com.google.gson.annotations.Expose
import info.garmerix.cathmessenger.backend.request.restclient.IRequest
import info.garmerix.cathmessenger.backend.request.restclient.RestVerb
import java.util.UUID

class BatchUpdateReplayActionStateRequest(@Expose val replayActionIds: List<UUID>) : IRequest<Unit> {
    override val restVerb: RestVerb
        get() = RestVerb.PUT

    override val route: String
        get() = "replayactions"

    override val typeOut: Class<Unit>
        get() = Unit::class.java

    override val requiresAuthentication: Boolean
        get() = true

}
