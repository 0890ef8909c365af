/*
 * Square gallery thumbnail tile, sized once at construction. The first bitmap set cross-fades in
 * over the placeholder, and later ones only fade. clearImage returns the tile to the dimmed
 * placeholder, and selection shows the image in grayscale. wasSetFirstTime links setImage and
 * clearImage, so every image set after a clear gets the cross-fade again.
 */
package info.garmerix.cathmessenger.customcontrols

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.ColorFilter
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter

import info.garmerix.cathmessenger.R
import info.garmerix.cathmessenger.crossFadeViews
import info.garmerix.cathmessenger.fade
import info.garmerix.cathmessenger.hide
import info.garmerix.cathmessenger.show
import info.garmerix.cathmessenger.annotations.BindsToLayout
import info.garmerix.cathmessenger.fragments.dialogs.chatdialog.ThumbnailTag

import kotlinx.android.synthetic.main.gallery_item_cell.view.*

@BindsToLayout(R.layout.gallery_item_cell)
class GalleryItemCell(activity: Activity, cellDimension: Int) : CustomControl(activity) {
    // The owner can attach this freely; nothing in this class reads it.
    var metadata: ThumbnailTag? = null

    private var wasSetFirstTime = true

    init {
        // Both sides come from cellDimension, so the tile is always square: 240 gives 240 by 240
        // pixels.
        galleryItemCellWrapper.layoutParams = galleryItemCellWrapper.layoutParams.apply {
            width = cellDimension
            height = cellDimension
        }
    }

    fun setImage(image: Bitmap, isVideo: Boolean) {
        galleryItemCellThumbnailImage.setImageBitmap(image)

        if (isVideo) galleryItemCellPlayIcon.show()
        else galleryItemCellPlayIcon.hide()

        if (wasSetFirstTime) crossFadeViews(galleryItemCellThumbnailImage, galleryItemCellImageNotAvailable)
        else galleryItemCellThumbnailImage.fade()

        wasSetFirstTime = false
    }

    fun clearImage() {
        galleryItemCellThumbnailImage.hide()
        galleryItemCellThumbnailImage.setImageBitmap(null)

        galleryItemCellImageNotAvailable.show()
        galleryItemCellImageNotAvailable.alpha = 0.3f

        galleryItemCellPlayIcon.hide()
        // The next image cross-fades in from the placeholder shown again here.
        wasSetFirstTime = true
    }

    fun setAsSelected(isSelected: Boolean) {
        // Selection drops saturation to zero, which turns the thumbnail grayscale; deselecting
        // removes the filter entirely.
        if (isSelected) galleryItemCellThumbnailImage.colorFilter = getBlackAndWhiteColorFilter()
        else galleryItemCellThumbnailImage.clearColorFilter()
    }

    private fun getBlackAndWhiteColorFilter(): ColorFilter {
        val matrix = ColorMatrix().apply { setSaturation(0f) }

        return ColorMatrixColorFilter(matrix)
    }
}
