/*
 * Handles a profile-picture-updated replay action by clearing the cached picture of the payload's
 * user, then passing the payload model itself to onFinished; any exception goes to onFail instead.
 */
package info.garmerix.cathmessenger.replayactions.processors

import android.content.Context
import info.garmerix.cathmessenger.replayactions.ReplayActionException
import info.garmerix.cathmessenger.services.interfaces.IMediaService
import info.garmerix.cathmessenger.uuidEmpty
import java.util.UUID

class ProfilePictureUpdatedReplayActionProcessor(
        payloadString: String,
        context: Context,
        private val mediaService: IMediaService) :
        ReplayActionProcessor<ProfilePictureUpdatedReplayActionProcessor.ProfileUpdateModel>(
                payloadString,
                context,
                ProfileUpdateModel::class.java) {
    override var onFinished: (Any) -> Unit = { }
    override var onFail: (Exception) -> Unit = { }

    override fun process() {
        try {
            mediaService.clearProfilePictureCache(payload.userId)
            onFinished(payload)
        } catch (exception: Exception) {
            // Only the message text is kept in the wrapper; a null message becomes the text
            // "null".
            onFail(ReplayActionException(exception.message.toString()))
        }
    }

    class ProfileUpdateModel {
        var userId: UUID = uuidEmpty()
    }
}
