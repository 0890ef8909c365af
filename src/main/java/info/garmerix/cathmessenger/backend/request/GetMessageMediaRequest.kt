/*
 * Describes an authenticated GET that fetches one message's media into a file the caller supplies.
 * It is flagged as a download and overrides the timeout.
 */
package info.garmerix.cathmessenger.backend.request

import info.garmerix.cathmessenger.backend.request.restclient.IRequest
import info.garmerix.cathmessenger.backend.request.restclient.RestVerb
import java.io.File
import java.util.UUID

internal class GetMessageMediaRequest(val messageId: UUID, private val destinationFile: File) : IRequest<Unit> {
    override val restVerb = RestVerb.GET
    /**
     * A UUID interpolates in its toString form, so the route reads media/message/ followed by the
     * hyphenated id.
     */
    override val route = "media/message/$messageId"
    override val typeOut = Unit::class.java
    override val requiresAuthentication: Boolean = true
    override val downloadDestinationFile get() = destinationFile
    override val isDownload: Boolean get() = true
    /**
     * This getter returns 50000 on every read. The thumbnail request has no such override, so it
     * keeps the client default.
     */
    override val timeout get() = 50000
}
