/*
 * Draws one clickable search-result row with a user's name and profile picture. The init block
 * injects the media service, sets the name label and starts an asynchronous picture load whose
 * result is set on the UI thread. A click passes the row's user id to onSelect, which callers
 * assign after construction.
 */
package info.garmerix.cathmessenger.customcontrols

import android.app.Activity
import info.garmerix.cathmessenger.GlobalState
import info.garmerix.cathmessenger.R
import info.garmerix.cathmessenger.annotations.BindsToLayout
import info.garmerix.cathmessenger.dipToPixels
import info.garmerix.cathmessenger.services.interfaces.IMediaService
import info.garmerix.cathmessenger.setFromFilePath
import java.util.UUID
import javax.inject.Inject
import kotlinx.android.synthetic.main.user_search_result_cell.view.*

@BindsToLayout(R.layout.user_search_result_cell)
class UserSearchResultCell(activity: Activity, username: String, userId: UUID) : CustomControl(activity) {

    // While this is null, clicks on the row do nothing.
    var onSelect : ((UUID) -> Unit)? = null

    @Inject
    lateinit var mediaService: IMediaService

    init {
        GlobalState.servicesComponentGraph.inject(this)
        userSearchResultCellUsernameLabel.text = username

        userSearchResultCellWrapper.setOnClickListener { _ -> onSelect?.invoke(userId) }

        // Converts 27 dp into pixels for this device before the picture request.
        val pictureDiameter = 27.dipToPixels(activity)

        mediaService.getProfilePicture(userId, pictureDiameter) { path ->
            onUi {
                userSearchResultCellProfilePicture.setFromFilePath(path)
            }
        }
    }
}
