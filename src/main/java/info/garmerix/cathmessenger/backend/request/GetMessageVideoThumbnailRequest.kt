package info.garmerix.cathmessenger.backend.request

import info.garmerix.cathmessenger.backend.request.restclient.IRequest
import info.garmerix.cathmessenger.backend.request.restclient.RestVerb
import java.io.File
import java.util.UUID

internal class GetMessageVideoThumbnailRequest(messageId: UUID, private val destinationFile: File) : IRequest<Unit> {
    override val restVerb = RestVerb.GET
    override val route = "media/message/$messageId/thumbnail"
    override val typeOut = Unit::class.java
    override val requiresAuthentication: Boolean = true
    override val downloadDestinationFile get() = destinationFile
    /**
     * Downloads into destinationFile like the full media request. There is no timeout override,
     * so the client default applies.
     */
    override val isDownload: Boolean get() = true
}
