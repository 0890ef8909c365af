/*
 * Describes an authenticated GET that downloads a user's profile picture into the caller's file.
 * It mirrors the message media request, including the 50000 timeout override.
 */
package info.garmerix.cathmessenger.backend.request

import info.garmerix.cathmessenger.backend.request.restclient.IRequest
import info.garmerix.cathmessenger.backend.request.restclient.RestVerb
import java.io.File
import java.util.UUID

internal class GetProfilePictureRequest(userId: UUID, private val destinationFile: File) : IRequest<Unit> {
    override val restVerb = RestVerb.GET
    /**
     * userId is a plain constructor parameter used only in this initializer, so it is not kept as
     * a property.
     */
    override val route = "media/user/$userId/profilePicture"
    override val typeOut = Unit::class.java
    override val requiresAuthentication: Boolean = true
    override val downloadDestinationFile get() = destinationFile
    override val isDownload: Boolean get() = true
    override val timeout get() = 50000
}
