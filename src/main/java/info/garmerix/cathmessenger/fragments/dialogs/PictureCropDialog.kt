/*
 * Lets the user crop a picture to a fixed-ratio rectangle and uploads the result as the profile
 * picture. The caller must set imageUri before the activity is created, and may set onFinish. The
 * save button starts an async crop, and the view reports back through onCropImageComplete. That
 * callback resizes the bitmap, shows progress while userService uploads it, then clears the cache,
 * broadcasts the change and calls onFinish.
 */
package info.garmerix.cathmessenger.fragments.dialogs

import android.net.Uri
import android.os.Bundle
import com.theartofdev.edmodo.cropper.CropImageView
import info.garmerix.cathmessenger.getCredentials
import info.garmerix.cathmessenger.GlobalState
import info.garmerix.cathmessenger.R
import info.garmerix.cathmessenger.annotations.BindsToLayout
import info.garmerix.cathmessenger.customcontrols.CMButton
import info.garmerix.cathmessenger.event.GlobalEventDispatcher
import info.garmerix.cathmessenger.exceptions.ShitHappensException
import info.garmerix.cathmessenger.fragments.DialogFragment
import info.garmerix.cathmessenger.services.interfaces.IMediaService
import info.garmerix.cathmessenger.services.interfaces.IUserService
import javax.inject.Inject

@BindsToLayout(R.layout.fragment_picture_crop)
class PictureCropDialog : DialogFragment(), CropImageView.OnCropImageCompleteListener {
    override val fragmentName = "PictureCropDialog"

    @Inject lateinit var mediaService : IMediaService
    @Inject lateinit var userService : IUserService

    /**
     * Must be non-null by the time onActivityCreated runs, or that method throws.
     */
    var imageUri : Uri? = null
    /**
     * Runs only after the upload callback finishes; the default does nothing.
     */
    var onFinish : () -> Unit = {}

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Both services are injected here, so the crop callback depends on this having run first.
        GlobalState.servicesComponentGraph.inject(this)

        if (imageUri == null) {
            throw ShitHappensException("ImageUri must be set before using this fragment.")
        }

        // The crop result does not come back here; it arrives in onCropImageComplete, which is
        // registered as the listener below.
        view.findViewById<CMButton>(R.id.pictureCropSaveCropButton).setOnClickListener { view.findViewById<CropImageView>(R.id.pictureCropImageView).getCroppedImageAsync() }
        view.findViewById<CropImageView>(R.id.pictureCropImageView).setFixedAspectRatio(true)
        view.findViewById<CropImageView>(R.id.pictureCropImageView).cropShape =
            CropImageView.CropShape.RECTANGLE
        view.findViewById<CropImageView>(R.id.pictureCropImageView).setImageUriAsync(this.imageUri)
        view.findViewById<CropImageView>(R.id.pictureCropImageView).setOnCropImageCompleteListener(this)
    }

    override fun onCropImageComplete(view: CropImageView?, result: CropImageView.CropResult?) {
        if (result == null) return

        // Hands the media service the crop's rotation and 500 by 500 limits.
        val resizedBitmap = mediaService.resizeBitmapIfLargerThan(result.bitmap, result.rotation, 500, 500)

        showProgressDialog(R.string.uploading_profile_picture)
        userService.updateProfile(resizedBitmap) {
            dismissProgressDialog()
            //Delete cached profile pictures so they get reloaded
            mediaService.clearProfilePictureCache(getCredentials(activity).userId)
            // Sent after the cache is cleared, so listeners that reload get the new picture.
            GlobalEventDispatcher.dispatch { it.onProfilePictureUpdated(getCredentials(activity).userId) }

            onFinish()
        }
    }
}
